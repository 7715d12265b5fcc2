/*
 * Kotlinx-serializable recharge plan whose decoding fails if any field is missing, since none has
 * a default.
 */
package com.example.model

import kotlinx.serialization.Serializable

@Serializable
data class RechargePlan(
    val id: String,
    val amount: Double,
    val validity: String,
    val description: String,
    val type: String
)
