package com.example

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.fragment.app.FragmentActivity
import androidx.navigation.compose.rememberNavController
import com.example.data.remote.RazorpayCallbackBridge
import com.example.navigation.DigiTollNavHost
import com.example.ui.screens.PinGateHost
import com.example.ui.screens.UpdateHost
import com.razorpay.PaymentData
import com.razorpay.PaymentResultWithDataListener

/**
 * The app's only Activity. A FragmentActivity, because the fingerprint prompt needs one; it also
 * receives Razorpay checkout's result and hands it to RazorpayCallbackBridge.
 */
class MainActivity : FragmentActivity(), PaymentResultWithDataListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                DigiTollNavHost(rememberNavController())
                // Over any screen: the PIN gate and the update check.
                PinGateHost()
                UpdateHost()
            }
        }
    }

    override fun onPaymentSuccess(paymentId: String?, data: PaymentData?) {
        RazorpayCallbackBridge.onSuccess?.invoke(
            data?.orderId ?: RazorpayCallbackBridge.pendingOrderId.orEmpty(),
            data?.paymentId ?: paymentId.orEmpty(),
            data?.signature.orEmpty(),
        )
    }

    override fun onPaymentError(code: Int, message: String?, data: PaymentData?) {
        RazorpayCallbackBridge.onError?.invoke(code, message.orEmpty())
    }
}
