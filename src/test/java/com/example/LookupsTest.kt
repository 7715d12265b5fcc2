/*
 * Robolectric UI tests for the paid document and ID look-ups reached from Home's tiles. Each
 * look-up starts at ₹500 and the tests check the fee charged, the result text, and what the
 * result's buttons do. open() relaunches the activity for each route, so one test can visit
 * several routes. The compose rule launches nothing itself; it reads whichever activity open()
 * last started. Downloads are seen through the shadowed DownloadManager, links through started
 * intents, and generated PDFs through MediaStore inserts whose streams are captured in saved.
 * ShadowPdfDocument supplies PdfDocument's native calls so those PDFs can be written.
 */
package com.example

import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The paid look-ups, opened from Home's tiles, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp", shadows = [ShadowPdfDocument::class])
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class LookupsTest {
    /**
     * A new number per instance keeps each test's balance apart at the shared backend.
     */
    private val mobile = TestBackend.newMobile()
    /**
     * Set by open(). It is null until the first open, so compose cannot be used before open() is
     * called.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    private var activity: MainActivity? = null
    /**
     * The pass-through TestRule means this rule starts no activity. Its lambda hands over the
     * current activity, which open() replaces on each relaunch.
     */
    private val compose = AndroidComposeTestRule(TestRule { base, _ -> base }) { _: TestRule -> activity!! }
    /**
     * SessionRule signs the number in before each test; the activity is started later, by open().
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(SessionRule { mobile }).around(compose)
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Read from the backend, so assertions check what was actually charged rather than what the
     * screen shows.
     */
    private val balance get() = TestBackend.server.state.balance(mobile)!!
    /**
     * The shadow records enqueued requests, so tests can count them and read each request's uri
     * and title.
     */
    private val downloads get() = shadowOf(app.getSystemService(DownloadManager::class.java))
    /** What each PDF saved through MediaStore was written with, by its content Uri. */
    private val saved = HashMap<String, ByteArrayOutputStream>()

    /** Home's tiles that lead to each look-up. */
    private val tiles = mapOf(
        "rc_download" to listOf("RC Services", "RC Download"), "rc_pdf" to listOf("RC Services", "RC PDF"),
        "rc_advanced" to listOf("RC Services", "RC Advanced"), "rc_lite" to listOf("RC Services", "RC Lite"),
        "dl_download" to listOf("Driving Licence"), "pan_verify" to listOf("PAN"), "aadhaar_pan" to listOf("Aadhaar-PAN"),
        "voter_verify" to listOf("Voter ID"), "upi_verify" to listOf("UPI Verify"))

    /** Starts the app with ₹500 and opens [route] through Home's tiles, as a user does. */
    private fun open(route: String) {
        // Closes the previous activity, so routes visited within one test don't stack.
        scenario?.close()
        // Resets to ₹500 on every open, so each fee check is 500 minus the fee, and a refund
        // brings the balance back to 500.
        TestBackend.server.state.setBalance(mobile, 500.0)
        (1..3).forEach { i ->
            val uri = Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/$i")
            // Robolectric's resolver has no real storage behind it. Output streams are therefore
            // supplied for Downloads items 1 to 3 and kept in saved under their Uri, which covers
            // inserts that receive those ids.
            shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { ByteArrayOutputStream().also { saved["$uri"] = it } }
        }
        // onActivity captures the launched instance for the compose rule's activity lambda.
        scenario = ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).onActivity { activity = it }
        compose.waitForText("Docs & Others")
        // Waits for each tile text, then taps the one clickable node bearing it, since the same
        // text can also appear as a plain heading. For example, rc_pdf taps RC Services and then
        // RC PDF.
        tiles.getValue(route).forEach { compose.waitForText(it); compose.onAllNodesWithText(it).filterToOne(hasClickAction()).tap() }
    }

    private fun type(vararg texts: String) =
        texts.forEachIndexed { i, t -> compose.onAllNodes(hasSetTextAction())[i].performTextInput(t) }
    /**
     * filterToOne fails unless exactly one clickable node has the text.
     */
    private fun tap(text: String) = compose.onAllNodesWithText(text).filterToOne(hasClickAction()).performClick()

    /** Taps the paid button once its fee shows, confirms the fee, and waits for [result]. */
    private fun buy(button: String, result: String, confirm: String = "Confirm", consent: Boolean = false) {
        // Ticks the first toggleable control before the paid button, for routes that need a
        // consent tick.
        if (consent) compose.onAllNodes(isToggleable()).onFirst().performClick()
        compose.waitForText(button)
        tap(button)
        // The fee dialog's button label differs by route: Confirm, Continue, or the UPI wording.
        tap(confirm)
        compose.waitForText(result, substring = true)
    }

    /**
     * Returns the display names of rows inserted through the resolver that contain [name], which
     * are the PDFs the app saved.
     */
    private fun savedPdfNamed(name: String) = shadowOf(app.contentResolver).insertStatements
        .map { it.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) }.filter { it.contains(name) }

    @Test fun rcDownloadFromRcServicesDownloadsThePdf() {
        open("rc_download")
        type("mh12ab1234")
        buy("Get RC Download ₹20", "RC found.")
        // 500 minus the ₹20 fee.
        assertEquals(480.0, balance, 0.001)
        tap("Download PDF")
        assertEquals(1, downloads.requestCount)
        // Exactly one download was queued, and it points at an https URL.
        assertTrue(shadowOf(downloads.getRequest(0)).uri.toString().startsWith("https://"))
    }

    @Test fun rcPdfOpensTheLink() {
        open("rc_pdf")
        type("DL01CA4321")
        buy("Get RC PDF ₹30", "RC found.")
        assertEquals(470.0, balance, 0.001)
        tap("Open")
        // Open starts an ACTION_VIEW intent on the link instead of queuing a download.
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertTrue(view.dataString!!.startsWith("https://"))
    }

    @Test fun rcAdvancedShowsDetailsWithMobileAndSavesTheDetailsPdf() {
        open("rc_advanced")
        type("MH12AB1234")
        buy("Get Advanced RC ₹50", "Mobile: 9812345670")
        compose.waitForText("Malik: RAVI KUMAR", substring = true)
        assertEquals(450.0, balance, 0.001)
        tap("Details PDF")
        assertEquals(listOf("MH12AB1234-RC-Details.pdf"), savedPdfNamed("RC-Details"))
        // The one captured stream begins with the header ShadowPdfDocument writes, so the PDF
        // reached MediaStore.
        assertTrue(saved.values.single().toString().startsWith("%PDF"))
        // The started intent carries an ACTION_VIEW intent in EXTRA_INTENT, which opens the saved
        // file.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
    }

    @Test fun rcLiteWithoutAHostedPdfShowsDetailsAndSavesItsOwnPdf() {
        open("rc_lite")
        type("KA05MN7788")
        buy("Get Lite RC ₹25", "Malik: ARJUN RAO")
        assertEquals(475.0, balance, 0.001)
        tap("Save PDF")
        // With no hosted PDF, Save PDF builds the file itself, named from the registration number
        // plus .digitoll-details.pdf.
        assertEquals(listOf("KA05MN7788.digitoll-details.pdf"), savedPdfNamed("details"))
    }

    @Test fun dlDownloadsThePdf() {
        open("dl_download")
        type("MH1220110012345", "15081990")
        buy("Get DL ₹40", "Driving Licence found.")
        assertEquals(460.0, balance, 0.001)
        tap("Download PDF")
        // The download request is titled from the DL number.
        assertEquals("DL_MH1220110012345.pdf", shadowOf(downloads.getRequest(0)).title)
    }

    @Test fun panShowsStatusAndNameAndSavesAndShares() {
        open("pan_verify")
        type("ABCPK1234F")
        buy("Check ₹10", "Name: RAVI KUMAR", confirm = "Continue", consent = true)
        compose.waitForText("PAN is valid")
        compose.waitForText("Status: Valid and active", substring = true)
        assertEquals(490.0, balance, 0.001)
        tap("Save PDF")
        // Matched by "PANisvalid", the result heading with its spaces removed.
        assertEquals(1, savedPdfNamed("PANisvalid").size)
        tap("Share")
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // Share sends the result as text, beginning with the heading line and then the name line.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("PAN is valid\nName: RAVI KUMAR"))
    }

    @Test fun aadhaarPanShowsTheLinkState() {
        open("aadhaar_pan")
        type("999933334444")
        buy("Check ₹10", "PAN is not linked", consent = true)
        // A substring match, because this line is part of a longer result text.
        compose.waitForText("PAN: BQZXXXXX8K", substring = true)
        assertEquals(490.0, balance, 0.001)
    }

    @Test fun voterShowsTheDetails() {
        open("voter_verify")
        type("abc1234567")
        buy("Check ₹10", "Voter ID is valid", consent = true)
        compose.waitForText("Name: RAVI KUMAR\nRelative: SURESH KUMAR\nAge: 36", substring = true)
        assertEquals(490.0, balance, 0.001)
    }

    @Test fun upiShowsTheName() {
        open("upi_verify")
        type("ravi.kumar@oksbi")
        buy("Check ₹5", "Naam: RAVI KUMAR", confirm = "PIN se puri karo", consent = true)
        compose.waitForText("UPI ID sahi hai")
        assertEquals(495.0, balance, 0.001)
    }

    @Test fun unknownNumbersShowTheMessageAndTheFeeComesBack() {
        // Local helper for inputs with no backend record. It expects the not-found message
        // followed by the refund note, and the balance back at 500.
        fun miss(route: String, button: String, vararg input: String, confirm: String = "Confirm",
                 consent: Boolean = false, note: String = "Your money has been refunded.") {
            open(route)
            type(*input)
            buy(button, "No record found for this number\n\n$note", confirm, consent)
            // The route is the assertion message, so a failure names the look-up that did not
            // refund.
            assertEquals(route, 500.0, balance, 0.001)
        }
        miss("rc_download", "Get RC Download ₹20", "ZZ99ZZ9999")
        miss("rc_advanced", "Get Advanced RC ₹50", "ZZ99ZZ9999")
        miss("rc_lite", "Get Lite RC ₹25", "ZZ99ZZ9999")
        miss("dl_download", "Get DL ₹40", "MH1220110012345", "01011990")
        miss("pan_verify", "Check ₹10", "ZZZZZ9999Z", confirm = "Continue", consent = true)
        miss("aadhaar_pan", "Check ₹10", "123412341234", consent = true)
        miss("voter_verify", "Check ₹10", "ZZZ9999999", consent = true)
        // The UPI screen uses its own wording for both the confirm button and the refund note, so
        // both are overridden.
        miss("upi_verify", "Check ₹5", "nobody@oksbi", confirm = "PIN se puri karo", consent = true, note = "Aapka paisa wapas aa gaya hai.")
    }

    @Test fun numbersFailingTheFormatCheckKeepTheButtonDisabled() {
        // Local helper that enters malformed input and asserts the paid button stays disabled.
        // Consent is ticked first, so only the format check can be what blocks the button.
        fun blocked(route: String, button: String, vararg input: String, consent: Boolean = false) {
            open(route)
            if (consent) compose.onAllNodes(isToggleable()).onFirst().performClick()
            type(*input)
            compose.waitForText(button)
            compose.onAllNodesWithText(button).filterToOne(hasClickAction()).assertIsNotEnabled()
        }
        blocked("rc_pdf", "Get RC PDF ₹30", "MH1")
        blocked("rc_advanced", "Get Advanced RC ₹50", "MH1")
        blocked("rc_lite", "Get Lite RC ₹25", "MH1")
        blocked("dl_download", "Get DL ₹40", "MH1220110012", "15081990")
        // Each input is just short of a valid shape: "ABCPK1234" has 9 of the PAN's 10 characters,
        // "99991111222" has 11 of 12 digits, "ABC123456" has 9 of 10 characters, and "ravi.kumar"
        // has no @handle.
        blocked("pan_verify", "Check ₹10", "ABCPK1234", consent = true)
        blocked("aadhaar_pan", "Check ₹10", "99991111222", consent = true)
        blocked("voter_verify", "Check ₹10", "ABC123456", consent = true)
        blocked("upi_verify", "Check ₹5", "ravi.kumar", consent = true)
    }
}

/** PdfDocument's native half, which Robolectric lacks: pages draw on its recording canvas, writeTo writes a bare PDF. */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    /**
     * A fixed non-zero handle; the other shadowed methods ignore it.
     */
    @Implementation fun nativeCreateDocument() = 1L
    @Implementation fun nativeFinishPage(doc: Long) {}
    /**
     * Writes a minimal PDF header and end marker whatever pages were drawn. This is the %PDF
     * prefix that rcAdvanced checks.
     */
    @Implementation fun nativeWriteTo(doc: Long, out: OutputStream, chunk: ByteArray) = out.write("%PDF-1.4\n%%EOF\n".toByteArray())
    @Implementation fun nativeClose(doc: Long) {}
    companion object {
        @JvmStatic @Implementation fun nativeStartPage(doc: Long, w: Int, h: Int, l: Int, t: Int, r: Int, b: Int) = 1L
    }
}
