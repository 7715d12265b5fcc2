/*
 * Drives the app's PIN gate end to end under Robolectric. PinKit waits for text while idling the
 * main looper, taps the last match so dialogs over Home win, and types digits one key at a time.
 * Each PinTest signs in as a number no earlier test used, with 500 in the backend wallet. PINs are
 * set and checked directly through postAs, while the UI runs a paid UPI check costing 5, so the
 * balance shows whether the action ran. The tests cover no PIN, a wrong then a right PIN,
 * Profile's MPIN create and change, an OTP reset, and fingerprint unlock until the PIN changes
 * elsewhere.
 */
package com.example

import android.content.Context
import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import com.example.backend.Backend
import com.example.ui.screens.BioPin
import com.google.firebase.auth.PhoneAuthProvider
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Steps shared by the PIN and account tests. */
internal object PinKit {
    /**
     * This is a one-shot check that does not wait. It serves both as an assertion and as the
     * condition polled by waitFor.
     */
    fun shows(c: AndroidComposeTestRule<*, *>, text: String) = c.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Taps [text] once it shows; the last match is the one in the topmost window. */
    fun tap(c: AndroidComposeTestRule<*, *>, text: String) { waitFor(c, text); c.onAllNodesWithText(text).onLast().performClick() }
    /**
     * This goes through until, so the main looper is idled on every poll. Without that, toasts and
     * prompts posted there would never appear.
     */
    fun waitFor(c: AndroidComposeTestRule<*, *>, text: String) = until(c) { shows(c, text) }

    /** Waits for [cond], running the main looper (toasts, prompts); prints every window if it times out. */
    fun until(c: AndroidComposeTestRule<*, *>, cond: () -> Boolean) = try { c.waitUntil(15_000) { ShadowLooper.idleMainLooper(); cond() } } catch (e: Throwable) {
        // Each root is a separate window, such as a dialog or popup. Each tree is printed up to
        // depth 100 so a timeout shows what was on screen.
        c.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach { println(c.onAllNodes(isRoot())[it].printToString(100)) }
        // The error is rethrown so the test still fails with the timeout after the dump.
        throw e
    }

    /** Types digits on the topmost keypad. */
    fun keys(c: AndroidComposeTestRule<*, *>, digits: String) = digits.forEach { tap(c, it.toString()) }

    /** The fingerprint sensor is the shadow's; SessionRule turns it off. */
    fun sensor(on: Boolean) {
        val bm = ApplicationProvider.getApplicationContext<Context>().getSystemService(BiometricManager::class.java)
        // The sensor must be switched on before the gate decides whether to offer fingerprint.
        // SessionRule resets it to off before every test.
        Shadow.extract<ShadowBiometricManager>(bm).setCanAuthenticate(on)
    }

    /** Home's bar or tile [label], as a user taps it. */
    fun open(c: AndroidComposeTestRule<*, *>, label: String) {
        // This uses the rule's waitForText and the click-action tap, so a tile below the fold of
        // the test screen can still be reached.
        c.waitForText(label)
        c.onAllNodesWithText(label).onLast().tap()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PinTest {
    /**
     * A new number for each test instance keeps PIN and wallet state on the shared backend from
     * leaking between tests.
     */
    private val mobile = TestBackend.newMobile()
    private val compose = mainActivityRule()
    /**
     * SessionRule is the outer rule, so the session is saved and the balance set to 500 before the
     * compose rule starts the Activity. The lambda sets the balance as a side effect and returns
     * the number.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(SessionRule { mobile.also { TestBackend.server.state.setBalance(it, 500.0) } }).around(compose)
    /**
     * The balance is nullable, so callers use !! to assert that the backend has a wallet for the
     * number.
     */
    private val balance get() = TestBackend.server.state.balance(mobile)

    private fun tap(text: String) = PinKit.tap(compose, text)
    private fun keys(digits: String) = PinKit.keys(compose, digits)
    /**
     * Asserting 200 here makes a refused PIN fail at setup, not later as a confusing UI wait.
     */
    private fun setPin(pin: String) = assertEquals(200, postAs(mobile, "pin/set", JSONObject().put("pin", pin)).first)
    /**
     * This is true only on HTTP 200. Each call signs in again through postAs.
     */
    private fun verifies(pin: String) = postAs(mobile, "pin/verify", JSONObject().put("pin", pin)).first == 200

    /** Opens UPI Verify from Home and asks to check a UPI ID the stand-in holds (a paid action). */
    private fun askUpiCheck(fromHome: Boolean = true) {
        // Later calls skip the Home tap and expect the check form to be on screen again after
        // checkRan dismisses the result.
        if (fromHome) PinKit.open(compose, "UPI Verify")
        PinKit.waitFor(compose, "Check ₹5")
        compose.onNodeWithText("UPI ID (jaise example@upi)").performTextInput("ravi.kumar@oksbi")
        // onNode fails if more than one toggleable node matches, so the form must hold exactly one
        // toggle, which must be ticked before the paid check.
        compose.onNode(isToggleable()).performClick()
        tap("Check ₹5")
        // With no PIN set, this runs the action at once. With a PIN, it raises the gate.
        tap("PIN se puri karo")
    }

    /** The check ran: its result shows and ₹5 went from the wallet. */
    private fun checkRan(expectedBalance: Double) {
        PinKit.waitFor(compose, "UPI ID sahi hai")
        // The tolerance is 0.001 because the balance is a Double.
        assertEquals(expectedBalance, balance!!, 0.001)
        tap("Theek hai")
    }

    /**
     * The balance goes 500 → 495 with no PIN. The wrong PIN 1357 leaves it at 495 with "4 tries
     * left". The right PIN takes it to 490.
     */
    @Test fun withoutPinActionRunsAtOnceThenGateTakesOnlyTheRightPin() {
        askUpiCheck()
        checkRan(495.0)
        setPin("2580")
        askUpiCheck(fromHome = false)
        PinKit.waitFor(compose, "Enter your 4-digit PIN to confirm this payment")
        keys("1357")
        PinKit.waitFor(compose, "Wrong PIN. 4 tries left")
        // This checks without waiting, right after the error shows, that the result screen never
        // opened.
        assertFalse(PinKit.shows(compose, "UPI ID sahi hai"))
        assertEquals(495.0, balance!!, 0.001)
        keys("2580")
        checkRan(490.0)
    }

    /**
     * The first MPIN tap, with no PIN yet, runs create then confirm. The second asks for the
     * current PIN, then the new one twice.
     */
    @Test fun profileCreatesThenChangesMpinWithTheOldOne() {
        PinKit.open(compose, "Profile")
        tap("MPIN")
        PinKit.waitFor(compose, "Create new PIN")
        PinKit.waitFor(compose, "Easy PINs like 1111 or 1234 are not allowed")
        keys("2580")
        PinKit.waitFor(compose, "Confirm new PIN")
        keys("2580")
        // The toast is read inside until so the looper runs and the toast gets posted.
        PinKit.until(compose) { ShadowToast.getTextOfLatestToast() == "PIN set successfully" }
        assertEquals(true, verifies("2580"))
        tap("MPIN")
        PinKit.waitFor(compose, "Enter current PIN")
        keys("2580")
        PinKit.waitFor(compose, "Enter new PIN")
        keys("4826")
        // The same digits go to the new-PIN and confirm steps. Each tap waits for its key, so no
        // wait is needed between them.
        keys("4826")
        PinKit.until(compose) { ShadowToast.getTextOfLatestToast() == "PIN changed successfully" }
        assertEquals(true, verifies("4826"))
        // A failed status call is shown, not taken for "no PIN yet".
        val http = Backend::class.java.getDeclaredField("http").apply { isAccessible = true }.get(TestBackend.server) as HttpServer
        // This replies 500 with no body (length -1).
        http.createContext("/api/pin/status") { it.sendResponseHeaders(500, -1); it.close() }
        // The override is removed in finally because every test in the run shares the server.
        try {
            tap("MPIN")
            // The status error must appear instead of the create-PIN flow.
            PinKit.waitFor(compose, "Error 500")
        } finally { http.removeContext("/api/pin/status") }
    }

    /**
     * This starts from the gate with PIN 2580, resets it by OTP to 4826, and the gate then accepts
     * 4826. The balance goes 500 → 495.
     */
    @Test fun forgotMpinWithLoggedOtpSetsNewPinAndGateTakesIt() {
        setPin("2580")
        askUpiCheck()
        tap("Forgot MPIN?")
        tap("Send OTP")
        PinKit.waitFor(compose, "Enter OTP")
        // last picks the newest code logged for this number. The code is the line's final six
        // characters.
        val code = ShadowLog.getLogsForTag(PhoneAuthProvider.LOG_TAG).last { it.msg.startsWith("Verification code for +91$mobile:") }.msg.takeLast(6)
        keys(code)
        PinKit.waitFor(compose, "Create new PIN")
        keys("4826")
        PinKit.waitFor(compose, "Confirm new PIN")
        keys("4826")
        PinKit.until(compose) { ShadowToast.getTextOfLatestToast() == "PIN reset successfully. Use your new PIN." }
        assertEquals(true, verifies("4826"))
        // After the reset, the gate comes back for the pending check instead of dropping it.
        PinKit.waitFor(compose, "Enter your 4-digit PIN to confirm this payment")
        keys("4826")
        checkRan(495.0)
    }

    @Test fun fingerprintEnrolledWithPinUnlocksTheGateTillThePinChanges() {
        PinKit.sensor(true)
        setPin("2580")
        askUpiCheck()
        // The offer shows only because sensor(true) ran before the gate opened.
        tap("Enable fingerprint")
        PinKit.waitFor(compose, "Enter your PIN once to enable fingerprint")
        keys("2580")
        // The system prompt appears only after the PIN is typed once. The shadow then reports a
        // successful fingerprint.
        PinKit.until(compose) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        checkRan(495.0)

        askUpiCheck(fromHome = false)
        // Once enrolled, the prompt shows straight away with no keypad. The balance goes 495 →
        // 490.
        PinKit.until(compose) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        checkRan(490.0)

        // Changed elsewhere: the stored PIN is refused, nothing runs and the fingerprint is dropped.
        assertEquals(200, postAs(mobile, "pin/change", JSONObject().put("oldPin", "2580").put("newPin", "4826")).first)
        askUpiCheck(fromHome = false)
        PinKit.until(compose) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // The saved PIN is refused and counts as a wrong try, and the check does not run.
        PinKit.waitFor(compose, "Wrong PIN. 4 tries left")
        assertFalse(BioPin.isEnrolled(ApplicationProvider.getApplicationContext()))
        assertEquals(490.0, balance!!, 0.001)
        PinKit.sensor(false) // typed now, so no new fingerprint offer
        keys("4826")
        // The typed new PIN runs the check, 490 → 485.
        checkRan(485.0)
    }
}
