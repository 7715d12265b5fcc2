/*
 * Serializable payload whose only field is a Double amount for creating a payment order.
 */
package com.example.model

import kotlinx.serialization.Serializable

@Serializable
data class CreatePaymentOrderRequest(
    val amount: Double
)
