/*
 * Robolectric UI tests for wallet-paid flows: mobile and DTH recharges, biller bill payments,
 * FASTag payments and the saved-vehicle list. Each test sets the user's balance at the backend,
 * drives the form from Home by visible text, and then checks the balance the backend holds. Tests
 * that need the PIN gate call setPin first. The DTH test skips it, and its payment runs without
 * any keypad. payAndConfirm waits for the enabled Proceed button for the exact amount, taps it,
 * and then confirms.
 */
package com.example

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.ui.screens.SavedVehicleStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

// A phone-sized screen, so the PIN keypad fits.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PaymentsTest {
    private val mobile = TestBackend.newMobile()
    private val compose = mainActivityRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(SessionRule { mobile }).around(compose)
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Nullable lookup, so uses add !! after the test has set a balance.
     */
    private val balance get() = TestBackend.server.state.balance(mobile)

    private fun waitFor(text: String) = compose.waitForText(text)
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * onNodeWithText fails if the text matches no node or several nodes.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).tap()
    private fun type(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)
    private fun waitTap(text: String) { waitFor(text); tap(text) }

    /** Sets the user's mPIN at the stand-in, as the app's PIN screen would. */
    private fun setPin(pin: String) = assertTrue(postAs(mobile, "pin/set", JSONObject().put("pin", pin)).first in 200..299)

    /** Types [pin] on the PIN gate's keypad once it has loaded. */
    private fun enterPin(pin: String) {
        waitFor("Enter your 4-digit PIN to confirm this payment")
        // Taps each digit's keypad key in order.
        pin.forEach { tap(it.toString()) }
    }

    /** Proceed → Confirm on a filled recharge or bill form. */
    private fun payAndConfirm(amount: String) {
        // Waits for the button to be enabled, not just present, because it shows before the form
        // is valid. The amount must match the label's formatting, for example 1450.5 rather than
        // 1450.50.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Proceed to Pay ₹$amount") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        tap("Proceed to Pay ₹$amount")
        waitTap("Confirm")
    }

    @Test fun mobileRechargeDetectsOperatorPaysWithPinAndKeepsRecent() {
        TestBackend.server.state.setBalance(mobile, 500.0)
        setPin("2580")
        waitTap("Mobile Prepaid")
        waitFor("Mobile Number")
        type("Mobile Number", "9876543210")
        // 98765 is Airtel, Delhi NCR at the stand-in: the chip is picked and the circle filled.
        waitFor("Delhi")
        // Operator detection must both select the chip and fill in the circle.
        compose.onNode(hasText("Airtel") and isSelected()).assertExists()
        tap("View Plans")
        // The ₹199 plan sets the amount, so 500 − 199 leaves the 301 checked below.
        waitTap("₹199  •  28 days")
        payAndConfirm("199")
        enterPin("2580")
        waitFor("Recharge successful")
        assertEquals(301.0, balance!!, 0.001)
        tap("OK")

        // Home → Mobile Prepaid again: the number is a recent chip that fills the form, and ✕ forgets it.
        waitTap("Mobile Prepaid")
        // The recent chip shows the number with its operator, and tapping it refills the form.
        waitTap("9876543210 • Airtel")
        waitFor("Delhi")
        compose.onNode(hasText("Airtel") and isSelected()).assertExists()
        compose.onNode(hasSetTextAction() and hasText("Mobile Number")).performTextClearance()
        compose.onNodeWithContentDescription("Remove 9876543210").performClick()
        // Removing the only recent number hides the whole Recent Recharges section.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Recent Recharges").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun wrongPinShowsServerMessageThenLowBalanceShowsWalletMessage() {
        TestBackend.server.state.setBalance(mobile, 50.0)
        setPin("2580")
        waitTap("Mobile Prepaid")
        waitFor("Mobile Number")
        // 94140 is BSNL, whose amount is typed rather than picked from the plans.
        type("Mobile Number", "9414012345")
        waitFor("Rajasthan")
        type("Amount (min ₹5)", "199")
        payAndConfirm("199")
        enterPin("1357")
        // The wrong PIN is rejected with the server's tries-left message, and nothing is charged.
        waitFor("Wrong PIN. 4 tries left")
        assertEquals(50.0, balance!!, 0.001)
        "2580".forEach { tap(it.toString()) }
        // With the right PIN the payment reaches the wallet check; ₹50 is below ₹199, so the
        // low-balance message shows and the balance stays at 50.
        waitFor("Wallet me paisa kam hai. Pehle wallet me paise add karein.")
        assertEquals(50.0, balance!!, 0.001)
    }

    @Test fun dthRechargeWithoutPinRunsAtOnce() {
        TestBackend.server.state.setBalance(mobile, 500.0)
        waitTap("DTH")
        waitTap("Tata Play")
        type("Subscriber ID", "1234567890")
        type("Amount (min ₹5)", "300")
        // No PIN was set, so the payment completes right after Confirm; 500 − 300 = 200.
        payAndConfirm("300")
        waitFor("Recharge successful")
        assertEquals(200.0, balance!!, 0.001)
    }

    @Test fun electricityBillIsFetchedAndPaid() {
        TestBackend.server.state.setBalance(mobile, 2000.0)
        waitTap("View all bill payments")
        waitFor("Bill Payments")
        // A recharge among the categories opens its recharge screen, not an empty biller list.
        waitTap("DTH")
        waitFor("DTH Recharge")
        // Back returns to Bill Payments, so Electricity can be picked there.
        compose.onNodeWithContentDescription("Back").performClick()
        waitTap("Electricity")
        waitTap("BSES Rajdhani Power")
        waitFor("Consumer Number")
        type("Consumer Number", "1234567890")
        tap("Fetch Bill")
        waitFor("SUNITA SHARMA")
        compose.onNodeWithText("Due Date: 2027-01-10").assertExists()
        // The fetched bill is 1450.5, so 2000 − 1450.5 leaves the 549.5 checked below.
        payAndConfirm("1450.5")
        waitFor("Payment successful")
        assertEquals(549.5, balance!!, 0.001)
    }

    @Test fun fastagPaymentSavesVehicleAndItsButtonOpensTheFormPrefilled() {
        TestBackend.server.state.setBalance(mobile, 1000.0)
        waitTap("FASTag Recharge")
        waitTap("ICICI Bank FASTag")
        waitFor("Vehicle Number")
        type("Vehicle Number", "mh12ab1234")
        tap("Fetch Bill")
        waitFor("RAVI KUMAR")
        compose.onNodeWithText("₹500 + ₹3 service fee").assertExists()
        // The ₹500 bill plus the ₹3 fee is 503, so 1000 − 503 leaves 497.
        payAndConfirm("503")
        waitFor("Payment successful")
        assertEquals(497.0, balance!!, 0.001)
        tap("OK")
        // Billers → Back → Home, where the saved vehicle's Pay opens its biller's form.
        waitFor("Select Biller")
        compose.onNodeWithContentDescription("Back").performClick()
        // Pay is the saved vehicle's button on Home.
        waitTap("Pay")
        compose.waitUntil(15_000) {
            // The number typed in lower case must come back upper-cased in the field labelled
            // Vehicle Number.
            compose.onAllNodes(hasSetTextAction() and hasText("Vehicle Number") and hasText("MH12AB1234")).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("ICICI Bank FASTag").assertExists()
    }

    @Test fun fullSavedVehicleListSaysSoAndKeepsItsVehicles() {
        TestBackend.server.state.setBalance(mobile, 1000.0)
        // Fills the store to MAX directly, with numbers KA05MN7710 upward, so the new vehicle
        // finds the list full.
        repeat(SavedVehicleStore.MAX) { SavedVehicleStore.save(app, "KA05MN77${10 + it}", "FT_SBI", "State Bank of India FASTag", mobile) }
        waitTap("FASTag Recharge")
        waitTap("HDFC Bank FASTag")
        waitFor("Vehicle Number")
        type("Vehicle Number", "DL01CA4321")
        type("Amount (₹100 - ₹10000)", "300")
        // The ₹300 amount plus the ₹3 fee.
        payAndConfirm("303")
        waitFor("Payment successful")
        // The payment still succeeds; only the vehicle save fails, and a toast reports it.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("save nahi hua"))
        // The new vehicle must not appear in the stored list.
        assertTrue(SavedVehicleStore.load(app).none { it.number == "DL01CA4321" })
    }
}
