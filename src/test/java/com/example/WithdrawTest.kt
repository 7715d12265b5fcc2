/*
 * Walks the Withdraw flow from the Wallet on a phone-sized screen: details validation for UPI and
 * bank, a document picker answered with a cheque, review, the MPIN gate and submission.
 * ChequeProvider answers the app's resolver queries for name and type, and the file's bytes come
 * from registerInputStreamSupplier. Setup order matters: KYC and the balance are seeded before the
 * Wallet opens.
 */
package com.example

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The document the picker returns: a PNG named cheque.png. */
class ChequeProvider : ContentProvider() {
    /**
     * Returning true marks the provider as ready once Robolectric sets it up.
     */
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("cheque.png")) }
    override fun getType(uri: Uri) = "image/png"
    /**
     * Writes are not supported, so each does nothing.
     */
    override fun insert(uri: Uri, v: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

// A phone-sized screen, so the PIN keypad fits.
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class WithdrawTest {
    private val mobile = TestBackend.newMobile()
    private val compose = mainActivityRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(SessionRule { mobile }).around(compose)

    /** A KYC-verified user with ₹500 opens Withdraw from the Wallet. */
    private fun openWithdraw() {
        // KYC comes first so the review can show the KYC name. The balance of 500 is what gets
        // withdrawn.
        kycVerify(mobile)
        TestBackend.server.state.setBalance(mobile, 500.0)
        compose.openWallet()
        compose.onNodeWithText("Withdraw").performClick()
        compose.waitForText("Wallet balance")
    }

    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)
    /**
     * This taps through the click action, so it works below the fold.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).tap()

    @Test fun showsBalanceAndContinue() {
        openWithdraw()
        compose.onNodeWithText("Wallet balance").assertExists()
        compose.onNodeWithText("Continue").assertIsEnabled()
    }

    /**
     * The UPI ID "ravi@" fails, then two account numbers that differ only in the last digit fail,
     * and the screen stays on the details.
     */
    @Test fun badUpiOrMismatchedAccountStaysOnDetails() {
        openWithdraw()
        tap("Continue")
        type("UPI ID", "ravi@")
        tap("Continue")
        compose.waitForText("UPI ID is not valid. Example: name@bank")

        compose.onNodeWithText("Bank").performClick()
        type("Account holder name", "RAVI KUMAR")
        type("Account number", "123456789")
        type("Confirm account number", "123456780")
        type("IFSC code", "sbin0001234")
        tap("Continue")
        compose.waitForText("Both account numbers do not match.")
        compose.onNodeWithText("Withdraw Details").assertExists()
    }

    @Test fun upiWithChequeIsReviewedConfirmedWithPinAndSubmitted() {
        // A PIN is set up front so submission raises the gate. The reply is not checked.
        postAs(mobile, "pin/set", JSONObject().put("pin", "2580"))
        openWithdraw()
        tap("Continue")
        type("UPI ID", "ravi.kumar@oksbi")

        val uri = Uri.parse("content://com.example.test.cheque/1")
        // Registers ChequeProvider under the URI's authority, so the app's queries reach it.
        Robolectric.setupContentProvider(ChequeProvider::class.java, uri.authority)
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(uri) {
            byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0).inputStream()
        }
        tap("Choose cheque photo / PDF")
        // Waiting for idle lets the picker launch be recorded before it is read.
        compose.waitForIdle()
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // The picked URI is delivered as the picker's OK result, on the UI thread.
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri)) }
        // The file name shown comes from ChequeProvider's query.
        compose.waitForText("Change: cheque.png")
        tap("Continue")

        compose.waitForText("Review & Submit")
        listOf("₹500.00", "KYC name: RAVI KUMAR", "UPI ID: ravi.kumar@oksbi", "Cheque: cheque.png")
            .forEach { compose.onNodeWithText(it).assertExists() }
        // Submit stays disabled until the toggle is ticked.
        compose.onNodeWithText("Submit (MPIN required)").assertIsNotEnabled()
        compose.onNode(isToggleable()).tap()
        tap("Submit (MPIN required)")

        // Digits are pressed on keys that have a click action, so a text node showing the same
        // digit is not pressed.
        compose.waitForText("Enter your 4-digit PIN to confirm this payment")
        "2580".forEach { compose.onNode(hasText(it.toString()) and hasClickAction()).performClick() }
        compose.waitForText("Request submitted")
        compose.onNodeWithText("Withdrawal request submitted. Money arrives within 7 working days.").assertExists()
        compose.onNodeWithText("OK").performClick()

        compose.waitForText("Your request is in progress")
        // The whole 500 leaves the wallet, and Continue stays disabled while the request is in
        // progress.
        compose.onNodeWithText("Continue").assertIsNotEnabled()
        assertEquals(0.0, TestBackend.server.state.balance(mobile))
    }
}
