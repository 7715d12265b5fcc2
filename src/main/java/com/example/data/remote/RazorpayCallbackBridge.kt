package com.example.data.remote

/**
 * Holds the pending Razorpay order id and the checkout success/error callbacks.
 */
object RazorpayCallbackBridge {
    /**
     * Volatile, so a value written on one thread is seen by readers on another.
     */
    @Volatile var pendingOrderId: String? = null
    @Volatile var onSuccess: ((String, String, String) -> Unit)? = null
    @Volatile var onError: ((Int, String) -> Unit)? = null
}
