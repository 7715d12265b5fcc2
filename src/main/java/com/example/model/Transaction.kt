/*
 * Serializable transaction record where type and status are plain strings and operatorRef may be
 * absent, defaulting to null.
 */
package com.example.model

import kotlinx.serialization.Serializable

@Serializable
data class Transaction(
    val id: String,
    val type: String,
    val amount: Double,
    val status: String,
    val timestamp: Long,
    val description: String,
    val operatorRef: String? = null
)
