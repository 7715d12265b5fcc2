/*
 * Clears both Razorpay bridge callbacks when the Compose effect is disposed, so neither handler
 * outlives the effect.
 */
package com.example.ui.screens

import androidx.compose.runtime.DisposableEffectResult

internal class RazorpayCallbackCleanup : DisposableEffectResult {
    override fun dispose() {
        com.example.data.remote.RazorpayCallbackBridge.onSuccess = null
        com.example.data.remote.RazorpayCallbackBridge.onError = null
    }
}
