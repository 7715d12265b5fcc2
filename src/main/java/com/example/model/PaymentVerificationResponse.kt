/*
 * Serializable verification result; message defaults to null when the field is absent during
 * decoding.
 */
package com.example.model

import kotlinx.serialization.Serializable

@Serializable
data class PaymentVerificationResponse(
    val success: Boolean,
    val message: String? = null
)
