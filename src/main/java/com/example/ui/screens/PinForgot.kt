/*
 * Runs the forgot-PIN flow as a full-screen dialog. It reads the registered mobile number from the
 * preferences DataStore, sends an SMS OTP through Firebase phone auth, trades the verified sign-in
 * for a Firebase ID token, and posts that token with the new PIN to the backend's pinReset call.
 * One stage integer decides the title, the entry boxes and how keys are handled. The shared keypad
 * feeds onKey, which moves to the next stage once enough digits are typed. Backend replies pass
 * through pinEn so users see English text, and stage 2 is reached only after signIn has stored
 * idToken, because resetPin sends whatever idToken holds.
 */
package com.example.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.R
import com.example.data.dataStore
import com.example.data.remote.NetworkModule
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Response

// Maps the backend's Hinglish PIN messages to English; unknown text is returned as is.
fun pinEn(m: String): String {
    // Blank input comes back unchanged, so callers can still apply their own fallback with
    // ifBlank.
    if (m.isBlank()) return m
    // The regex cases run first and keep the number the backend sent; for example "Galat PIN. 3
    // try baaki" becomes "Wrong PIN. 3 tries left".
    Regex("""Galat PIN\. (\d+) try baaki""").find(m)?.let { return "Wrong PIN. ${it.groupValues[1]} tries left" }
    // Both lockout forms share this prefix and differ only in their trailing words, so each needs
    // its own pattern.
    Regex("""Bahut galat try\. (\d+) minute baad""").find(m)?.let { return "Too many wrong attempts. Try again in ${it.groupValues[1]} minutes" }
    Regex("""Bahut galat try\. (\d+) minute ke liye""").find(m)?.let { return "Too many wrong attempts. PIN locked for ${it.groupValues[1]} minutes" }
    // The substring checks run in order and the first match wins; the rest of the message is
    // dropped.
    if (m.contains("4 digit ka hona")) return "PIN must be exactly 4 digits"
    if (m.contains("Aasaan PIN")) return "PIN is too easy (like 1111 or 1234). Choose another"
    if (m.contains("pehle se set hai")) return "PIN is already set. Use Change PIN"
    if (m.contains("set nahi hai")) return "PIN is not set yet"
    if (m.contains("PIN sahi hai")) return "PIN verified"
    if (m.contains("PIN badal gaya")) return "PIN changed successfully"
    // This check must stay above the "PIN set ho gaya" check, because that text is contained in
    // this one and would otherwise map a new-PIN message to the plain set message.
    if (m.contains("Naya PIN set ho gaya")) return "New PIN set successfully"
    if (m.contains("PIN set ho gaya")) return "PIN set successfully"
    if (m.contains("OTP verification chahiye")) return "OTP verification required"
    if (m.contains("OTP verification fail")) return "OTP verification failed. Please request a new OTP"
    if (m.contains("Phone verify nahi")) return "Phone could not be verified"
    if (m.contains("OTP purana")) return "OTP expired. Please request a new OTP"
    if (m.contains("number is account ka nahi")) return "This number does not belong to this account"
    if (m.contains("reset limit")) return "PIN reset limit reached for today. Try again tomorrow"
    // Anything unmatched, including text that is already English, passes through untouched.
    return m
}

/**
 * Shared blue for the delete glyph, the active box border, the header and the buttons.
 */
private val FBlue = Color(0xFF0B57D0)

/**
 * Walks the ContextWrapper chain through baseContext until it finds an Activity, and returns null
 * when the chain ends in a context that is neither.
 */
private fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

// ── PIN / OTP entry boxes ──────────────────
@Composable
private fun EntryBoxes(count: Int, boxSize: Dp, entry: String) {
    // Six OTP boxes get tighter spacing than four PIN boxes so they fit the same width.
    Row(horizontalArrangement = Arrangement.spacedBy(if (count > 4) 8.dp else 14.dp)) {
        // Box i shows a dot when i is below entry.length, and the box at index entry.length gets
        // the blue border as the next to fill; with count 6 and entry "12", boxes 0 and 1 hold
        // dots and box 2 is outlined. A full entry outlines no box.
        repeat(count) { i ->
            Box(Modifier.size(boxSize).clip(RoundedCornerShape(12.dp))
                .background(Color(0xFFF5F8FF))
                .border(
                    1.5.dp,
                    if (i == entry.length) FBlue else Color(0xFFD0DCF5),
                    RoundedCornerShape(12.dp)
                ),
                contentAlignment = Alignment.Center) {
                if (i < entry.length) Box(
                    Modifier.size(12.dp).clip(CircleShape).background(Color(0xFF0F172A))
                )
            }
        }
    }
}

// ── keypad ─────────────────────────────────
@Composable
private fun Keypad(enabled: Boolean, onKey: (String) -> Unit) {
    // Four rows of three keys; the bottom-left key is an empty string that acts as a blank spacer,
    // and "<" is the delete key.
    listOf(listOf("1","2","3"), listOf("4","5","6"), listOf("7","8","9"), listOf("","0","<"))
        .forEach { row ->
            Row(Modifier.fillMaxWidth().padding(vertical = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Each key takes an equal share of the width. The empty key gets no background and
                // no click handler, and when enabled is false every key still renders but none
                // responds to clicks.
                row.forEach { key ->
                    Box(
                        Modifier.weight(1f).height(58.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .then(if (key.isEmpty()) Modifier
                            else Modifier.background(Color(0xFFEEF3FF)))
                            .then(if (key.isEmpty() || !enabled) Modifier
                            else Modifier.clickable { onKey(key) }),
                        contentAlignment = Alignment.Center
                    ) {
                        // The delete key shows a backspace glyph but still passes "<" to onKey,
                        // which is the value onKey checks for.
                        if (key == "<") Text("⌫", fontSize = 24.sp, color = FBlue)
                        else Text(key, fontSize = 26.sp, color = Color(0xFF111827),
                            fontWeight = FontWeight.Medium)
                    }
                }
            }
        }
}

// Full-screen dialog that verifies the registered mobile by OTP and then sets a new PIN.
@Composable
fun ForgotPinDialog(onDone: () -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // This is null when no Activity is found; sendOtp then shows an error, and signIn returns
    // early.
    val activity = remember(context) { context.findActivity() }  // Phone Auth needs Activity callbacks, not ApplicationContext.
    val scope = rememberCoroutineScope()

    var mobile by remember { mutableStateOf("") }              // registered number, loaded from the saved session
    var stage by remember { mutableStateOf(0) } // 0 Send OTP, 1 Enter OTP, 2 Create new PIN, 3 Confirm new PIN
    var entry by remember { mutableStateOf("") }
    // Set by onCodeSent or onCodeAutoRetrievalTimeOut, then combined in onKey with the six typed
    // digits to build the credential.
    var verificationId by remember { mutableStateOf("") }
    // Firebase ID token obtained after OTP sign-in; resetPin sends it as proof that the number was
    // verified.
    var idToken by remember { mutableStateOf("") }
    // First PIN typed in stage 2, kept for comparison with the stage 3 entry.
    var newPin by remember { mutableStateOf("") }

    var error by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }             // a verification or reset call is in progress

    // OTP retry/timeout logic: 2 OTP attempts max, 60-second countdown after sending.
    var otpAttempts by remember { mutableStateOf(0) }
    // Seconds left before Resend OTP reappears; the effect below counts it down.
    var otpRemaining by remember { mutableStateOf(0) }

    // Reads the stored number once, when the dialog enters composition.
    LaunchedEffect(Unit) {
        try {
            // first() takes a single snapshot of the preferences rather than observing later
            // changes.
            mobile = context.dataStore.data.first()[stringPreferencesKey("user_mobile")] ?: ""
        } catch (_: Exception) {
            // mobile stays empty; sendOtp() reports the missing number
        }
    }

    // The effect is keyed on otpRemaining, so each decrement restarts it and gives a one-second
    // tick. Starting from 60 it reaches 0 after about a minute and then stops, since the effect
    // does nothing at 0. Leaving the composition cancels the pending delay.
    LaunchedEffect(otpRemaining) {
        if (otpRemaining > 0) {
            delay(1000L)
            otpRemaining -= 1
        }
    }

    // Titles follow stage, and any value above 2 counts as the confirm step.
    val title = when (stage) {
        0 -> "Forgot MPIN"
        1 -> "Enter OTP"
        2 -> "Create new PIN"
        else -> "Confirm new PIN"
    }
    val subtitle = when (stage) {
        // Shows only the last four digits of the stored number; with no number loaded, nothing
        // follows the mask.
        0 -> "We will send a verification code (OTP) to your registered mobile number +91 XXXXXX${mobile.takeLast(4)}"
        1 -> "Enter the 6-digit OTP sent to your mobile"
        2 -> "Set a new 4-digit PIN. Easy PINs like 1111 or 1234 are not allowed"
        else -> "Re-enter the new PIN to confirm"
    }

    // Reads the "message" field of the response body and translates it.
    fun msgOf(response: Response<ResponseBody>): String {
        // Successful replies carry the message in body and failures in errorBody; either one is
        // read as a string, and any read error gives "".
        val raw = try {
            (if (response.isSuccessful) response.body() else response.errorBody())?.string() ?: ""
        } catch (_: Exception) {
            ""
        }
        // Unparseable JSON or a missing "message" key yields "", which pinEn returns unchanged so
        // the caller's ifBlank fallback applies.
        return pinEn(try {
            JSONObject(raw).optString("message")
        } catch (_: Exception) {
            ""
        })
    }

    // Exchanges a phone credential for a Firebase sign-in and then an ID token; it is reached from
    // a typed six-digit OTP and from automatic verification in sendOtp.
    fun signIn(credential: PhoneAuthCredential) {
        // Without an Activity this returns before touching busy, because both listeners below are
        // tied to the activity's lifecycle.
        val sourceActivity = activity ?: return
        busy = true
        FirebaseAuth.getInstance().signInWithCredential(credential)
            .addOnCompleteListener(sourceActivity) { task ->
                if (!task.isSuccessful) {
                    busy = false
                    // Clearing entry lets the user type all six digits again, because onKey stops
                    // appending once the entry is full.
                    entry = ""
                    error = "Wrong OTP. Please try again."
                    return@addOnCompleteListener
                }
                val firebaseUser = task.result?.user
                if (firebaseUser == null) {
                    busy = false
                    error = "Verification failed. Please try again."
                    return@addOnCompleteListener
                }
                // Passing false to getIdToken may return a cached token instead of forcing a
                // refresh.
                firebaseUser.getIdToken(false).addOnCompleteListener(sourceActivity) { tokenTask ->
                    busy = false
                    val token = if (tokenTask.isSuccessful) tokenTask.result?.token else null
                    // Only a non-blank token moves the flow to stage 2, and clearing entry readies
                    // the boxes for the four-digit PIN.
                    if (tokenTask.isSuccessful && !token.isNullOrBlank()) {
                        idToken = token
                        entry = ""
                        error = ""
                        stage = 2
                    } else {
                        error = "Verification failed. Please try again."
                    }
                }
            }
    }

    // Starts or repeats phone verification; the Send OTP button and the Resend OTP link both call
    // this and share one attempt counter.
    fun sendOtp() {
        if (activity == null) {
            error = "Unable to start verification. Please reopen the app."
            return
        }
        // Expects a bare ten-digit number, and the country prefix is added below; an empty value
        // from a failed load also ends here.
        if (mobile.length != 10) {
            error = "Registered mobile number not found. Please login again."
            return
        }
        // Allows two sends in total per dialog, counting the first send and any resend.
        if (otpAttempts >= 2) {
            error = "OTP limit reached. Please try again later."
            return
        }

        busy = true
        error = ""
        // The attempt is counted before the request goes out, so a send that later fails still
        // uses it up.
        otpAttempts += 1

        val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            // Fires when the code is verified without manual input, so the user can reach stage 2
            // without typing the OTP.
            override fun onVerificationCompleted(credential: PhoneAuthCredential) = signIn(credential)
            override fun onVerificationFailed(exception: FirebaseException) {
                busy = false
                // Clearing busy re-enables the Send OTP button, still within the attempt limit.
                error = exception.localizedMessage ?: "Could not send OTP. Please try again."
            }
            // Moves to OTP entry and starts the 60-second resend countdown, which matches the
            // timeout set on the request.
            override fun onCodeSent(id: String, token: PhoneAuthProvider.ForceResendingToken) {
                verificationId = id
                entry = ""
                stage = 1
                busy = false
                otpRemaining = 60
            }
            // Only refreshes the stored id; the stage and the countdown stay as they are.
            override fun onCodeAutoRetrievalTimeOut(id: String) { verificationId = id }
        }

        // Results arrive later through the callbacks, and this call returns at once.
        PhoneAuthProvider.verifyPhoneNumber(
            PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
                .setPhoneNumber("+91$mobile")
                .setTimeout(60L, TimeUnit.SECONDS)
                .setActivity(activity)
                .setCallbacks(callbacks)
                .build()
        )
    }

    // Sends the verified ID token and the confirmed PIN to the backend, in a coroutine tied to the
    // dialog's composition scope.
    fun resetPin(p: String) {
        busy = true
        scope.launch {
            try {
                val r = NetworkModule.apiService.pinReset(
                    mapOf("idToken" to idToken, "newPin" to p)
                )
                if (r.isSuccessful) {
                    Toast.makeText(context, "PIN reset successfully. Use your new PIN.", Toast.LENGTH_LONG).show()
                    // On success the caller closes the flow through onDone.
                    onDone()
                } else {
                    // Expired or OTP errors need a fresh OTP, so go back to the first step;
                    // otherwise let the user pick the PIN again.
                    val backendMessage = msgOf(r).ifBlank { "Could not reset PIN" }
                    newPin = ""
                    entry = ""
                    error = backendMessage
                    // Routing depends on the translated text. "OTP expired. Please request a new
                    // OTP" contains OTP and returns to stage 0, while "PIN is too easy (like 1111
                    // or 1234). Choose another" returns to stage 2 with the token kept. The send
                    // counter is not reset, so after two sends stage 0 will report the limit.
                    stage = if (backendMessage.contains("expired") || backendMessage.contains("OTP")) 0 else 2
                }
            } catch (_: Exception) {
                // When the call throws, idToken is kept and the user only enters the PIN again.
                newPin = ""; entry = ""
                error = "Network error. Please try again"; stage = 2
            }
            // Runs after either branch and re-enables the keypad and the close button.
            busy = false
        }
    }

    // Handles one keypad press: any key clears the last error, and a full entry triggers the
    // action for the current stage.
    fun onKey(k: String) {
        error = ""
        // Stage 1 collects six OTP digits and stages 2 and 3 collect four PIN digits; stage 0
        // shows no keypad.
        val numberLength = if (stage == 1) 6 else 4
        if (k == "<") { if (entry.isNotEmpty()) entry = entry.dropLast(1); return }
        // Digits past the length limit are ignored until delete is pressed.
        if (entry.length < numberLength) {
            entry += k
            // In stage 2, typing 1 3 5 7 stores newPin "1357" and moves to stage 3. Typing 1 3 5 8
            // there fails the match and sends the user back to stage 2 with both values cleared.
            if (entry.length == numberLength) when (stage) {
                // signIn sets busy, which disables the keypad while Firebase checks the code.
                1 -> signIn(PhoneAuthProvider.getCredential(verificationId, entry))
                2 -> { newPin = entry; entry = ""; stage = 3 }
                3 -> {
                    if (entry != newPin) {
                        error = "PINs do not match. Please try again"
                        newPin = ""; entry = ""; stage = 2
                    }
                    else resetPin(entry)
                }
            }
        }
    }

    // Back presses and the close button are ignored while busy, so the dialog stays open during a
    // pending call. Outside taps never dismiss it, and setting usePlatformDefaultWidth to false
    // lets the content fill the screen.
    Dialog(
        onDismissRequest = { if (!busy) onDismiss() },
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false)
    ) {
        Column(
            Modifier.fillMaxSize()
                .background(Color.White)
                .navigationBarsPadding()
        ) {
            // The header text is fixed; the stage-specific title appears in the body below.
            Column(
                Modifier.fillMaxWidth()
                    .background(FBlue, RoundedCornerShape(bottomStart = 28.dp, bottomEnd = 28.dp))
                    .padding(start = 8.dp, top = 32.dp, end = 8.dp, bottom = 22.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { if (!busy) onDismiss() }) {
                        Icon(Icons.Default.Close, null, tint = Color.White)
                    }
                }
                Image(
                    painter = painterResource(R.drawable.digitoll_logo_new),
                    contentDescription = null,
                    modifier = Modifier.size(64.dp).clip(RoundedCornerShape(14.dp))
                )
                Spacer(Modifier.height(8.dp))
                Text("DigiToll", fontSize = 26.sp, fontWeight = FontWeight.Bold, color = Color.White)
                Text("Forgot MPIN", fontSize = 14.sp, color = Color(0xFFDCE8FF))
            }

            // The body takes the remaining height, so the weighted spacer near its end can push
            // the keypad down.
            Column(
                Modifier.fillMaxWidth().weight(1f).padding(horizontal = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.height(24.dp))
                // The lock badge shows only on the first step.
                if (stage == 0) {
                    Box(
                        Modifier.size(72.dp).clip(CircleShape).background(Color(0xFFE8F0FF)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Default.Lock, null, tint = FBlue, modifier = Modifier.size(34.dp))
                    }
                    Spacer(Modifier.height(16.dp))
                }
                Text(title, fontSize = 24.sp, fontWeight = FontWeight.Bold, color = Color(0xFF0F172A))
                Spacer(Modifier.height(6.dp))
                Text(subtitle, fontSize = 14.sp, color = Color(0xFF64748B),
                    textAlign = TextAlign.Center)
                Spacer(Modifier.height(24.dp))

                // Stage 0 shows a button instead of entry boxes; the hint line below it turns red
                // and shows the error when there is one.
                if (stage == 0) {
                    Box(
                        Modifier.fillMaxWidth().height(54.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(FBlue)
                            .clickable(enabled = !busy) { sendOtp() },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(if (busy) "Sending..." else "Send OTP", fontSize = 17.sp,
                            fontWeight = FontWeight.Bold, color = Color.White)
                    }
                    Spacer(Modifier.height(12.dp))
                    Text(
                        error.ifEmpty { "OTP will be sent to your registered mobile number." },
                        fontSize = 13.sp,
                        color = if (error.isNotEmpty()) Color(0xFFDC2626) else Color(0xFF64748B),
                        textAlign = TextAlign.Center
                    )
                } else {
                    EntryBoxes(
                        count = if (stage == 1) 6 else 4,
                        boxSize = if (stage == 1) 42.dp else 56.dp,
                        entry = entry
                    )
                    Spacer(Modifier.height(12.dp))
                    // The fixed height keeps the boxes and keypad from shifting when a message
                    // appears; while busy, the wait text replaces any error.
                    Text(
                        if (busy) "Please wait..." else error,
                        modifier = Modifier.height(32.dp),
                        fontSize = 14.sp,
                        color = if (busy) FBlue else Color(0xFFDC2626),
                        textAlign = TextAlign.Center
                    )

                    if (stage == 1) {
                        // With 9 seconds left this reads 00:09, and the clickable link appears
                        // only once the count reaches 0.
                        if (otpRemaining > 0) {
                            Text("Resend OTP in 00:${otpRemaining.toString().padStart(2, '0')}",
                                fontSize = 14.sp, color = Color(0xFF64748B))
                        } else {
                            Text("Resend OTP", fontSize = 15.sp, fontWeight = FontWeight.Medium,
                                color = FBlue,
                                modifier = Modifier.clickable(enabled = !busy) { sendOtp() }
                                    .padding(8.dp))
                        }
                    }

                    // The weighted spacer pushes the keypad to the bottom of the body.
                    Spacer(Modifier.weight(1f))
                    Keypad(enabled = !busy, onKey = { onKey(it) })
                    Spacer(Modifier.height(16.dp))
                }
            }
        }
    }
}
