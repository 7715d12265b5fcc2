/*
 * Asks the backend for a payment order for the given amount, checks the reply, and opens Razorpay
 * Checkout on an activity found from the context. Server errors and incomplete orders show a long
 * toast and return before checkout is built. The order id is written to the callback bridge just
 * before opening. The busy flag is cleared on every exit, while the add dialog closes only once
 * checkout has opened.
 */
package com.example.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.model.CreatePaymentOrderRequest
import com.razorpay.Checkout
import org.json.JSONObject

suspend fun createWalletOrder(
    amount: Long,
    walletContext: Context,
    walletAddDialogOpen: MutableState<Boolean>,
    walletPaymentBusy: MutableState<Boolean>,
) {
    try {
        val response = com.example.data.remote.NetworkModule.apiService.createPaymentOrder(CreatePaymentOrderRequest(amount.toDouble()))
        if (!response.isSuccessful) {
            // The error body is parsed as JSON for a message field, and a missing field or
            // unparseable body falls back to the HTTP code text.
            val serverMessage = runCatching {
                JSONObject(response.errorBody()?.string().orEmpty()).optString("message")
            }.getOrDefault("")
            Toast.makeText(
                walletContext,
                serverMessage.ifBlank { "Could not create payment order (HTTP ${response.code()})" },
                Toast.LENGTH_LONG
            ).show()
            return
        }
        val order = response.body()
        // A missing id or key, or a non-positive amount, aborts here.
        if (order == null || order.id.isBlank() || order.keyId.isBlank() || order.amount <= 0L) {
            Toast.makeText(walletContext, "Payment order response is incomplete", Toast.LENGTH_LONG).show()
            return
        }

        // A missing activity throws, which the catch below turns into a toast.
        val activity = findPaymentActivity(walletContext)
            ?: throw IllegalStateException("Unable to open payment checkout")
        val checkoutOptions = JSONObject().apply {
            put("key", order.keyId)
            put("amount", order.amount)
            put("currency", order.currency)
            put("name", "DigiToll")
            put("description", "Wallet top-up")
            put("order_id", order.id)
            put("timeout", 300)
            // Reads the stored number without blocking the calling thread. Any failure or blank
            // value just leaves out prefill.
            runCatching { userMobileNumber(walletContext) }
                .getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?.let { mobile ->
                    put("prefill", JSONObject().apply {
                        // Numbers without a leading plus keep their last 10 digits behind +91, so
                        // 09876543210 becomes +919876543210.
                        put("contact", if (mobile.startsWith("+")) mobile else "+91${mobile.takeLast(10)}")
                    })
                }
        }
        com.example.data.remote.RazorpayCallbackBridge.pendingOrderId = order.id
        Checkout().also { it.setKeyID(order.keyId) }.open(activity, checkoutOptions)
        // This line runs only if open returns without throwing.
        walletAddDialogOpen.value = false
    } catch (e: Exception) {
        Toast.makeText(
            walletContext,
            "Unable to start payment: ${e.message ?: "unknown error"}",
            Toast.LENGTH_LONG
        ).show()
    } finally {
        // This runs on success, early return and exception alike, so the busy flag never stays
        // set.
        walletPaymentBusy.value = false
    }
}
