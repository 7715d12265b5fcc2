/*
 * Sends the order id, payment id and signature to the backend for verification, then refetches the
 * wallet balance into the displayed state. A failed HTTP call, a missing body or a false success
 * flag ends with a toast before the balance is touched. Any exception also ends in a toast instead
 * of propagating.
 */
package com.example.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

suspend fun verifyPaymentAndRefreshBalance(
    orderId: String,
    paymentId: String,
    signature: String,
    walletContext: Context,
    displayedWalletBalance: MutableState<Double>,
) {
    try {
        val api = com.example.data.remote.NetworkModule.apiService
        val verifyResp = api.verifyPayment(
            com.example.model.VerifyPaymentRequest(
                orderId,
                paymentId,
                signature,
            )
        )
        val verifyBody = verifyResp.body()
        if (!verifyResp.isSuccessful || verifyBody == null || !verifyBody.success) {
            Toast.makeText(
                walletContext,
                verifyBody?.message ?: "Payment could not be verified (HTTP ${verifyResp.code()})",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        val balanceResp = api.getWalletBalance()
        val balanceBody = balanceResp.body()
        // A failed balance fetch is skipped silently, and the success toast still shows because
        // verification already passed.
        if (balanceResp.isSuccessful && balanceBody?.success == true) {
            // A null data value keeps the current balance.
            displayedWalletBalance.value = balanceBody.data ?: displayedWalletBalance.value
        }
        Toast.makeText(
            walletContext,
            verifyBody.message ?: "Wallet top-up verified",
            Toast.LENGTH_LONG
        ).show()
    } catch (e: Exception) {
        Toast.makeText(
            walletContext,
            "Payment verification failed: ${e.message ?: "network error"}",
            Toast.LENGTH_LONG
        ).show()
    }
}
