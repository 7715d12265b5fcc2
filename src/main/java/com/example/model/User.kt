/*
 * Serializable user record holding an id, mobile number, optional name and a Double wallet
 * balance.
 */
package com.example.model

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val id: String,
    val mobile: String,
    val name: String?,
    val walletBalance: Double
)
