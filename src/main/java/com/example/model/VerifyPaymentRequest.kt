/*
 * Serializable holder for three Razorpay order, payment and signature strings; the snake_case
 * property names are used unchanged as JSON keys.
 */
package com.example.model

import kotlinx.serialization.Serializable

@Serializable
data class VerifyPaymentRequest(
    val razorpay_order_id: String,
    val razorpay_payment_id: String,
    val razorpay_signature: String
)
