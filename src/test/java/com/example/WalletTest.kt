/*
 * Wallet screen tests. Backend state is seeded through postAs and setBalance, then the Wallet is
 * opened from Home. They cover the balance, limit and ledger display, Add Money validation and the
 * Razorpay checkout launch carrying the order, and a checkout result verified by the server
 * through the Activity's onPaymentSuccess callback.
 */
package com.example

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.data.remote.RazorpayCallbackBridge
import com.razorpay.PaymentData
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * This posts fixed PAN details and ignores the reply. The wallet and withdraw tests call it before
 * acting.
 */
internal fun kycVerify(mobile: String) = postAs(mobile, "kyc/verify", JSONObject().put("method", "PAN")
    .put("docNumber", "ABCPK1234F").put("firstName", "RAVI").put("middleName", "").put("lastName", "KUMAR").put("dob", "15/08/1990"))

/** Home → Wallet, as a user taps it. */
internal fun AndroidComposeTestRule<*, *>.openWallet() {
    waitForText("Wallet")
    onNodeWithText("Wallet").tap()
    // Substring match, because the limit line also carries the amount.
    waitForText("Monthly limit", substring = true)
}

@RunWith(RobolectricTestRunner::class)
class WalletTest {
    private val mobile = TestBackend.newMobile()
    private val compose = mainActivityRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(SessionRule { mobile }).around(compose)

    /** Checkout's result as Razorpay hands it to the Activity (PaymentData's setters are package-private). */
    private fun paymentResult(orderId: String, paymentId: String, signature: String) {
        // The setters are reached by reflection, since they cannot be called from here.
        val data = PaymentData()
        mapOf("setOrderId" to orderId, "setPaymentId" to paymentId, "setSignature" to signature).forEach { (m, v) ->
            PaymentData::class.java.getDeclaredMethod(m, String::class.java).apply { isAccessible = true }.invoke(data, v)
        }
        // The callback is run on the UI thread, as the Activity would receive it.
        compose.runOnUiThread { compose.activity.onPaymentSuccess(paymentId, data) }
    }

    /**
     * The verified 250 order adds a ledger credit of 0 → 250. setBalance then writes 750 directly,
     * so the header shows 750 while the ledger still shows 0 → 250.
     */
    @Test fun showsBalanceLimitAndLedger() {
        kycVerify(mobile)
        // .second is the reply JSON, and its id is the order's id.
        val orderId = postAs(mobile, "payments/create-order", JSONObject().put("amount", 250)).second.getString("id")
        postAs(mobile, "payments/verify", JSONObject().put("razorpay_order_id", orderId)
            .put("razorpay_payment_id", "pay_seed").put("razorpay_signature", razorpaySignature("$orderId|pay_seed")))
        TestBackend.server.state.setBalance(mobile, 750.0)
        compose.openWallet()
        compose.waitForText("₹750.00")
        compose.waitForText("Monthly limit: ₹9999")
        compose.waitForText("Wallet top-up via Razorpay")
        compose.onNodeWithText("+₹250.00").assertExists()
        compose.onNodeWithText("Balance: ₹0.00 → ₹250.00").assertExists()
    }

    @Test fun addMoneyRefusesEmptyAmountThenOpensCheckoutWithTheOrder() {
        compose.openWallet()
        compose.onNodeWithText("Add Money").performClick()
        compose.onNodeWithText("Proceed to Pay").performClick()
        compose.waitForText("Enter an amount greater than 0")
        // An empty amount must start no activity at all.
        assertEquals(null, shadowOf(compose.activity).peekNextStartedActivity())

        compose.onNode(hasSetTextAction()).performTextInput("500")
        compose.onNodeWithText("Proceed to Pay").performClick()
        // The order is created over the network before checkout starts, so this waits.
        compose.waitUntil(15_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals("com.razorpay.CheckoutActivity", intent.component?.className)
        // 500 rupees must be stored as 50,000 paise.
        val orderId = RazorpayCallbackBridge.pendingOrderId!!
        assertEquals(50_000L, TestBackend.server.state.orders[orderId]?.amountPaise)
        val extras = intent.extras!!
        // This searches every extra's string form, so it does not rely on any key name.
        assertTrue("order $orderId not in $extras", extras.keySet().any { extras.get(it).toString().contains(orderId) })
    }

    /**
     * The bad signature "00ff" is refused and the balance stays at 100. The signed result then
     * adds 500, giving 600.
     */
    @Test fun paymentResultIsVerifiedAtTheServer() {
        TestBackend.server.state.setBalance(mobile, 100.0)
        val orderId = postAs(mobile, "payments/create-order", JSONObject().put("amount", 500)).second.getString("id")
        compose.openWallet()
        compose.waitForText("₹100.00")

        paymentResult(orderId, "pay_bad", "00ff")
        compose.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "Payment verification failed" }
        compose.onNodeWithText("₹100.00").assertExists()
        assertEquals(100.0, TestBackend.server.state.balance(mobile))

        paymentResult(orderId, "pay_ok", razorpaySignature("$orderId|pay_ok"))
        compose.waitForText("₹600.00")
        compose.waitForText("Wallet top-up via Razorpay")
        compose.onNodeWithText("Type: CREDIT • Status: SUCCESS").assertExists()
        assertEquals(600.0, TestBackend.server.state.balance(mobile))
    }
}
