/*
 * Robolectric UI tests for the Home screen. They cover showing and hiding the balance, each tile's
 * navigation, the update dialog, and the error-and-retry path. SessionRule signs in a fresh number
 * with ₹1234.5 before the activity launches. Tests that change backend state recreate the activity
 * so Home reloads from the backend. The version test restores the advertised version in finally,
 * so other tests see the default.
 */
package com.example

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val mobile = TestBackend.newMobile()
    private val compose = mainActivityRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(SessionRule { mobile.also { TestBackend.server.state.setBalance(it, 1234.5) } }).around(compose)

    /**
     * True when any node carries the text. Unlike onNodeWithText, it does not fail on zero or
     * several matches.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * "Docs & Others" serves as the marker that Home is on screen.
     */
    private fun home() = compose.waitForText("Docs & Others")

    /** Taps [label] on Home and waits till Home has gone and [target] shows; then goes back to Home. */
    private fun opens(label: String, target: String) {
        home()
        compose.onNodeWithText(label).tap()
        try {
            // Both conditions are needed because some targets share text with Home tiles (History,
            // Wallet, UPI Verify), so Home's marker must be gone as well.
            compose.waitUntil(15_000) { !shows("Docs & Others") && shows(target) }
        } catch (e: Throwable) { throw AssertionError("$label did not open $target", e) }
        // Goes back so the next call starts from Home. The home() call at its start waits for
        // that.
        compose.activity.onBackPressedDispatcher.onBackPressed()
    }

    @Test fun showsBalanceAndCategoriesAndEyeHidesBalance() {
        home()
        // ₹1234.50 is the rule's 1234.5 balance formatted to two decimals.
        listOf("₹1234.50", "Wallet", "FASTag Recharge", "Mobile Prepaid", "Electricity", "Landline",
            "Transport & Others (4)", "Essential Services (8)", "Buy FASTag", "UPI Verify").forEach { assertTrue(it, shows(it)) }
        compose.onNodeWithContentDescription("Hide balance").performClick()
        compose.waitForText("₹ ****")
        assertTrue(!shows("₹1234.50"))
        compose.onNodeWithContentDescription("Show balance").performClick()
        compose.waitForText("₹1234.50")
    }

    @Test fun categoryTilesOpenRechargeOrBillers() {
        opens("Mobile Prepaid", "Mobile Recharge")
        opens("DTH", "DTH Recharge")
        opens("Electricity", "Select Biller")
        opens("FASTag Recharge", "Select Biller")
        opens("View all bill payments", "Bill Payments")
        opens("Wallet", "Add Money")
        home()
        compose.onNodeWithText("Buy FASTag").tap()
        // Buy FASTag opens no screen; it only shows a toast, which is read through ShadowToast.
        assertEquals("Buy FASTag - Coming soon", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("FASTag Status").tap()
        // FASTag Status and e-Notice each open something that a Close control dismisses. The final
        // home() checks that Home is still showing afterward.
        compose.onNodeWithContentDescription("Close").performClick()
        compose.onNodeWithText("e-Notice").tap()
        compose.onNodeWithContentDescription("Close").performClick()
        home()
    }

    @Test fun docsTilesOpenTheirScreens() {
        opens("RC Services", "RC Services")
        opens("Driving Licence", "DL Details & Verification")
        opens("Aadhaar-PAN", "Aadhaar-PAN Link Check")
        opens("PAN", "PAN Verification")
        opens("Voter ID", "Voter ID Verification")
        opens("UPI Verify", "UPI Verify")
    }

    @Test fun barOpensHistoryAndProfile() {
        opens("History", "History")
        opens("Profile", "Logout")
    }

    @Test fun updateDialogOnlyForNewerVersion() {
        home()
        // Gives the version check time to answer before asserting the dialog is absent, since
        // absence cannot be waited for.
        Thread.sleep(1000); compose.waitForIdle()
        assertTrue(!shows("Update Available")) // the stand-in offers 9, the installed version
        try {
            TestBackend.server.state.setAppVersion(latestVersionCode = 10)
            // Recreating the activity reruns the version check against the raised
            // latestVersionCode.
            compose.activityRule.scenario.recreate()
            compose.waitForText("Update Available")
        } finally { TestBackend.server.state.setAppVersion(latestVersionCode = 9) }
    }

    @Test fun serverErrorShowsErrorAndRetryReloads() {
        home()
        // A balance JSON can't carry makes the stand-in answer wallet/balance with HTTP 500.
        TestBackend.server.state.user(mobile)!!.walletBalance = Double.NaN
        // Recreation makes Home fetch again and hit the failing balance request.
        compose.activityRule.scenario.recreate()
        compose.waitForText("Failed to load dashboard data", substring = true)
        // Once the balance is valid again, Retry must succeed and show the new ₹42.00, so Retry
        // has to refetch.
        TestBackend.server.state.setBalance(mobile, 42.0)
        compose.onNodeWithText("Retry").performClick()
        compose.waitForText("₹42.00")
    }
}
