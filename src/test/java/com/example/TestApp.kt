package com.example

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.util.Base64
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.example.backend.Backend
import com.example.data.SessionManager
import com.example.data.remote.NetworkModule
import com.example.data.remote.SessionExpired
import com.example.ui.screens.BalanceVisibility
import com.example.ui.screens.PinGate
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** The backend stand-in, started once per run; the app's URL settings point at it. */
object TestBackend {
    val server: Backend by lazy {
        Backend.start().also {
            System.setProperty("digitoll.backend.url", it.baseUrl)
            System.setProperty("digitoll.update.url", it.baseUrl + "app-version")
        }
    }
    private val next = AtomicInteger(1)

    /** A mobile number no other test has used in this run. */
    fun newMobile(): String = "70" + (10_000_000 + next.getAndIncrement() * 7919 % 89_999_999).toString().takeLast(8)

    /** The ID token that the Firebase stand-in gives the number after a right code. */
    fun idToken(mobile: String, authTime: Long = System.currentTimeMillis() / 1000): String {
        val claims = JSONObject().put("phone_number", "+91$mobile").put("auth_time", authTime).put("uid", "phone-91$mobile")
        return "fbstub." + Base64.encodeToString(claims.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    /** Signs the number in at the stand-in; returns the reply's data (token and user). */
    fun signIn(mobile: String): JSONObject {
        val body = JSONObject().put("idToken", idToken(mobile)).toString().toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url(server.baseUrl + "auth/firebase-login").post(body).build()
        OkHttpClient().newCall(req).execute().use { return JSONObject(it.body!!.string()).getJSONObject("data") }
    }
}

/** POSTs JSON to the stand-in as the user with [mobile] (signed in afresh); returns the HTTP code and the reply. */
fun postAs(mobile: String, path: String, body: JSONObject): Pair<Int, JSONObject> {
    val token = TestBackend.signIn(mobile).getString("token")
    val req = Request.Builder().url(TestBackend.server.baseUrl + path).header("Authorization", "Bearer $token")
        .post(body.toString().toRequestBody("application/json".toMediaType())).build()
    OkHttpClient().newCall(req).execute().use { return it.code to JSONObject(it.body!!.string()) }
}

/** The signature checkout hands back for "orderId|paymentId", made with the stand-in's key secret. */
fun razorpaySignature(data: String): String = Mac.getInstance("HmacSHA256").run {
    init(SecretKeySpec(TestBackend.server.razorpayKeySecret.toByteArray(), "HmacSHA256"))
    doFinal(data.toByteArray()).joinToString("") { "%02x".format(it) }
}

/**
 * Runs before the Activity starts: starts the stand-in, resets the app's in-memory state and
 * stores a session for [mobile] (or none when it is null), as a saved sign-in would.
 */
class SessionRule(private val mobile: () -> String?) : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            TestBackend.server
            NetworkModule.authToken = null
            SessionExpired.flag.value = false
            BalanceVisibility.hidden.value = false
            PinGate.visible.value = false
            PinGate.pending = null
            val session = SessionManager(ApplicationProvider.getApplicationContext())
            runBlocking {
                session.clearSession()
                mobile()?.let { m ->
                    val data = TestBackend.signIn(m)
                    session.saveSession(data.getString("token"), data.getJSONObject("user").getString("id"), null, m)
                }
            }
            // The fingerprint sensor is off unless a test turns it on.
            val biometrics = ApplicationProvider.getApplicationContext<Context>().getSystemService(BiometricManager::class.java)
            Shadow.extract<ShadowBiometricManager>(biometrics).setCanAuthenticate(false)
            // Work left on the main looper when a test ends is run, not dropped with the looper's
            // reset: a dropped dispatch would leave Compose's snapshot applier stalled for the
            // tests after it.
            try { base.evaluate() } finally { ShadowLooper.runUiThreadTasksIncludingDelayedTasks() }
        }
    }
}

/**
 * The app, started from MainActivity. Its coroutines resume on the test's main thread, as on the
 * app's UI dispatcher (the rule's default dispatcher would resume them on OkHttp's threads).
 */
@OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
fun mainActivityRule() = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

/** Waits until [text] shows somewhere on screen (network replies arrive on other threads). */
fun AndroidComposeTestRule<*, *>.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 15_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

/** Taps the node through its click action, also below the fold (performScrollTo spins under the rule's test dispatcher). */
fun SemanticsNodeInteraction.tap(): SemanticsNodeInteraction = performSemanticsAction(SemanticsActions.OnClick)
