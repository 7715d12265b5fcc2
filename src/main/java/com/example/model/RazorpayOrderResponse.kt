/*
 * Kotlinx-serializable order reply, where a missing currency field decodes as INR.
 */
package com.example.model

import kotlinx.serialization.Serializable

@Serializable
data class RazorpayOrderResponse(
    val id: String,
    val amount: Long,
    val currency: String = "INR",
    val keyId: String
)
