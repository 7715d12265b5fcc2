/*
 * Robolectric UI tests for the Profile and History screens, driven through the main activity
 * against the test backend. Each test instance gets a fresh mobile number, and the outer
 * SessionRule signs it in with a ₹100 balance before the compose rule starts the activity, so the
 * app loads with that session. Helpers find nodes by visible text. rechargeAndTopUp builds
 * server-side history by posting the same requests the app would make, so Profile and History read
 * real backend records.
 */
package com.example

import android.app.DatePickerDialog
import android.content.DialogInterface
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AccountTest {
    /**
     * A new number per test instance keeps each test's balance, KYC state and transactions apart
     * at the shared backend.
     */
    private val mobile = TestBackend.newMobile()
    private val compose = mainActivityRule()
    /**
     * The order matters: the session and ₹100 balance must exist before the activity launches, or
     * Home would load without them.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(SessionRule { mobile.also { TestBackend.server.state.setBalance(it, 100.0) } }).around(compose)

    private fun tap(text: String) = PinKit.tap(compose, text)
    private fun shows(text: String) = PinKit.shows(compose, text)
    /**
     * Clears the field first, so retyping replaces the old value instead of appending to it, as in
     * the second KYC attempt.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).apply { performTextClearance() }.performTextInput(text)

    /** A ₹10 recharge and a ₹500 Razorpay top-up, made at the stand-in as the app would. */
    private fun rechargeAndTopUp() {
        val r = postAs(mobile, "recharge/create", JSONObject().put("number", "9876543210").put("amount", 10).put("opid", "1"))
        assertEquals(200, r.first)
        val order = postAs(mobile, "payments/create-order", JSONObject().put("amount", 500.0)).second.getString("id")
        // Verify checks this signature over "orderId|paymentId", so the same two ids must be sent
        // in the verify body.
        val sig = razorpaySignature("$order|pay_test1")
        val v = postAs(mobile, "payments/verify", JSONObject().put("razorpay_order_id", order)
            .put("razorpay_payment_id", "pay_test1").put("razorpay_signature", sig)).second
        // The response JSON is the assertion message, so a rejected verify shows the reason.
        assertTrue(v.toString(), v.getBoolean("success"))
    }

    @Test fun kycByPanRaisesLimitAfterWrongNameShowsTriesLeft() {
        PinKit.open(compose, "Profile")
        tap("Verify to raise your limit to Rs 9999")
        tap("Continue")
        type("PAN number", "ABCPK1234F")
        type("First name", "Ravi")
        type("Last name", "Sharma")
        tap("Date of birth (tap to select)")
        // The date picker is a platform dialog outside the Compose tree, so it is reached through
        // ShadowDialog on the UI thread. The month is zero-based, so 7 means August and the field
        // then reads 15/08/1990.
        compose.runOnUiThread {
            (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(1990, 7, 15) }
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        tap("15/08/1990")
        tap("Submit & Verify")
        // The first submit, with last name Sharma, is expected to mismatch and leave two tries.
        // The retry with Kumar then passes.
        compose.waitForText("Details do not match the PAN record. 2 tries left")
        type("Last name", "Kumar")
        tap("Submit & Verify")
        compose.waitForText("KYC Verified")
        assertTrue(shows("KYC verified. Monthly wallet limit is now Rs 9999"))
        tap("Done")
        compose.waitForText("Verified - limit Rs 9999 per month")
        assertTrue(shows("Ravi Kumar"))
    }

    @Test fun profileShowsUserStatsFromTransactionsAndLedger() {
        rechargeAndTopUp()
        PinKit.open(compose, "Profile")
        compose.waitForText("₹500.00")
        // ₹590.00 is the ₹100 start plus the ₹500 top-up minus the ₹10 recharge. "1" and "₹10.00"
        // match the single ₹10 recharge.
        listOf("+91 $mobile", "₹590.00", "1", "₹10.00", "Transaction History", "Wallet", "MPIN").forEach { assertTrue(it, shows(it)) }
    }

    @Test fun historyListsRechargeAndTopUpAndDateFilterNarrowsThem() {
        rechargeAndTopUp()
        PinKit.open(compose, "History")
        compose.waitForText("Wallet Add Money")
        listOf("Mobile Recharge", "-₹10.00", "+₹500.00").forEach { assertTrue(it, shows(it)) }
        // The date-filter control has neither text nor a content description, so it is found as
        // the last clickable node lacking both. Adding another unlabeled clickable after it would
        // change which node is hit.
        val noLabel = SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)
        compose.onAllNodes(hasClickAction() and noLabel).onLast().performClick()
        tap("Pichhla mahina")
        // Both entries were made during this test, so the "Pichhla mahina" range must leave
        // neither of them.
        compose.waitForText("No transactions in this range")
        assertFalse(shows("Mobile Recharge") || shows("Wallet Add Money"))
        // Clear drops the range filter, and both entries must come back.
        tap("Clear")
        compose.waitForText("Mobile Recharge")
        assertTrue(shows("Wallet Add Money"))
    }
}
