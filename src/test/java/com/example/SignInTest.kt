/*
 * Covers sign-in through Login's OTP screen, with the code read from the log line written under
 * PhoneAuthProvider's tag for the number. Each class puts SessionRule outside the compose rule:
 * none saved, a fresh signed-in number, or a stale token added by an inner rule. A successful
 * sign-in must leave the token in SessionManager, in NetworkModule.authToken and in the backend's
 * sessions. restart relaunches the Activity with the in-memory token cleared, to show what
 * survives from storage.
 */
package com.example

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.example.data.SessionManager
import com.example.data.remote.NetworkModule
import com.google.firebase.auth.PhoneAuthProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

// Home's bottom bar and Login's button.
private const val HOME = "Offers"
/**
 * The button text doubles as the sign that Login is on screen.
 */
private const val LOGIN = "Send OTP"

/**
 * The alias lets the extensions below reach activityRule.
 */
private typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

private fun session() = SessionManager(ApplicationProvider.getApplicationContext())
/**
 * A fresh SessionManager reads the persisted store. first() takes its current value, which is null
 * when nothing is saved.
 */
private fun storedToken() = runBlocking { session().jwtToken.first() }

/** The code the Firebase stand-in logged for the number's latest verification. */
private fun loggedCode(mobile: String) = ShadowLog.getLogsForTag(PhoneAuthProvider.LOG_TAG)
    .last { it.msg.startsWith("Verification code for +91$mobile:") }.msg.takeLast(6)

/**
 * This does not wait. Callers wait for whatever the tap leads to.
 */
private fun AppRule.sendOtp(digits: String) {
    onNodeWithText("Mobile Number").performTextInput(digits)
    onNodeWithText(LOGIN).performClick()
}

private fun AppRule.enterOtp(code: String) {
    // The OTP screen appears only after the send request returns, so this waits first.
    waitForText("Verify OTP")
    onNodeWithText("Enter OTP").performTextInput(code)
    onNodeWithText("Verify OTP").performClick()
}

/** Ends the app and starts it anew, as after a restart: no saved UI state, no token in memory. */
private fun AppRule.restart(): ActivityScenario<MainActivity> {
    // The old scenario is closed before the new launch. The caller closes the new one, here
    // through use.
    activityRule.scenario.close()
    // The token lives in a static object that outlives the Activity, so it must be cleared to
    // mimic a fresh process.
    NetworkModule.authToken = null
    return ActivityScenario.launch(MainActivity::class.java)
}

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val mobile = TestBackend.newMobile()
    private val compose = mainActivityRule()
    /**
     * SessionRule returns null, so the test starts signed out.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(SessionRule { null }).around(compose)

    @Test fun newUserSignsInWithLoggedCodeAndStaysSignedInAfterRestart() {
        compose.sendOtp(mobile)
        compose.enterOtp(loggedCode(mobile))
        compose.waitForText(HOME)
        val token = storedToken()
        assertNotNull(token)
        // The same token must be held in memory for requests.
        assertEquals(token, NetworkModule.authToken)
        assertEquals(mobile, runBlocking { session().userMobileFlow.first() })
        // The backend must know the session, not just the device.
        assertNotNull(TestBackend.server.state.sessions[token])

        compose.restart().use {
            compose.waitForText(HOME)
            // restart cleared the in-memory token, so its return shows it was reloaded from
            // storage.
            assertEquals(token, NetworkModule.authToken)
        }
    }

    @Test fun shortNumberAndWrongCodeShowAnErrorAndStayOnLogin() {
        // Five digits are rejected before any OTP is sent.
        compose.sendOtp(mobile.take(5))
        compose.waitForText("Enter a valid 10-digit mobile number")
        // The field keeps its first five digits, so typing the rest appends them and the field
        // holds the full ten-digit number.
        compose.sendOtp(mobile.drop(5))
        // Each digit is raised by one, mod 10, so every digit differs from the right code. For
        // example, 480913 becomes 591024.
        val wrong = loggedCode(mobile).map { '0' + (it - '0' + 1) % 10 }.joinToString("")
        compose.enterOtp(wrong)
        compose.waitForText("Wrong OTP. Please try again.")
        // This confirms the app is still on the OTP screen.
        compose.onNodeWithText("Verify OTP").assertExists()
        assertNull(storedToken())
        assertNull(NetworkModule.authToken)
    }
}

@RunWith(RobolectricTestRunner::class)
class SignInLogoutTest {
    private val compose = mainActivityRule()
    /**
     * Starts signed in as a fresh number.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(SessionRule { TestBackend.newMobile() }).around(compose)

    @Test fun logoutInProfileReturnsToLoginAndRestartStaysThere() {
        compose.waitForText(HOME)
        compose.onNodeWithText("Profile").performClick()
        // Logout sits below the fold of the small test screen: tap it the way accessibility does.
        compose.onNodeWithText("Logout").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText(LOGIN)
        assertNull(storedToken())
        assertNull(NetworkModule.authToken)
        // Nothing signed-in is left under Login: Back leaves the app.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); assertTrue(it.isFinishing) }

        // The relaunch finds no saved token and opens Login.
        compose.restart().use { compose.waitForText(LOGIN) }
    }
}

@RunWith(RobolectricTestRunner::class)
class SignInExpiryTest {
    private val compose = mainActivityRule()
    // A saved session whose token the server does not know, so Home's GETs are answered 401.
    private val staleSession = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // The arguments are the token, user id, null and the number. The backend never
                // issued this token.
                runBlocking { session().saveSession("stale-token", "u-stale", null, TestBackend.newMobile()) }
                base.evaluate()
            }
        }
    }
    /**
     * The order matters: SessionRule clears storage, staleSession saves the bad token, and only
     * then does the compose rule start the Activity.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(SessionRule { null }).around(staleSession).around(compose)

    @Test fun getAnswered401ReturnsToLogin() {
        // The app starts on Home, its requests get 401, and the app must fall back to Login.
        compose.waitForText(LOGIN)
        // Only the expiry handler wipes the stored session; starting on Login would have kept it.
        assertNull(storedToken())
    }
}
