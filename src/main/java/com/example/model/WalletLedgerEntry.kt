/*
 * Models one wallet ledger record as plain serializable data, carrying an amount alongside its
 * opening and closing balances.
 */
package com.example.model

import kotlinx.serialization.Serializable

/**
 * Fields defaulting to null may be absent from decoded input; every other field is required.
 */
@Serializable
data class WalletLedgerEntry(
    val id: String,
    val transactionId: String? = null,
    val type: String,
    val amount: Double,
    val openingBalance: Double,
    val closingBalance: Double,
    val status: String,
    val reference: String? = null,
    val description: String? = null,
    val createdAt: String? = null
)
