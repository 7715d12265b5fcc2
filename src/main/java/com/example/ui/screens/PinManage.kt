/*
 * Shows a full-screen dialog where the user creates a 4-digit MPIN or changes an existing one, and
 * can switch fingerprint unlock on or off. On first composition it asks the backend for the PIN
 * status, which sets the title and whether entry starts at stage 0 or 1. Keypad presses build
 * `pin`, and every fourth digit calls submit, which moves through stages 0 → 1 → 2 or calls the
 * server. Each server call runs on the composition's coroutine scope, and `busy` blocks input and
 * dismissal until it finishes. After the current PIN is verified, the fingerprint option passes it
 * to BioPin.enroll.
 */
package com.example.ui.screens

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
import androidx.compose.material.icons.filled.ArrowBack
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.R
import com.example.data.remote.NetworkModule
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Response

/**
 * Brand blue used for the header background, the active PIN box border, the "Please wait..." text
 * and the clickable links.
 */
private val MBlue = Color(0xFF0B57D0)

/**
 * MPIN screen.
 *  - No existing PIN  -> "Create MPIN": enter PIN twice, save.
 *  - PIN already set  -> "Change MPIN": enter current, new, confirm, save.
 * Each PIN is 4 digits. Messages come from the backend and pass through pinEn.
 */
@Composable
fun PinManageDialog(onClose: () -> Unit) {
    val context = LocalContext.current
    // Coroutines launched here are cancelled when the dialog leaves composition, so a pending
    // request is dropped if the screen closes.
    val scope = rememberCoroutineScope()
    // Stays true until the status check in LaunchedEffect finishes, and the keypad ignores taps
    // while it is true.
    var loading by remember { mutableStateOf(true) }
    // Chooses the title, the starting stage, and whether saving calls pinChange or pinSet.
    var hasPin by remember { mutableStateOf(false) }            // from backend
    // stage: 0 = enter CURRENT pin, 1 = enter NEW pin, 2 = CONFIRM new pin
    var stage by remember { mutableStateOf(1) }
    // Set only after the server accepts the stage-0 entry; it is later sent as "oldPin" to
    // pinChange.
    var oldPin by remember { mutableStateOf("") }
    // First entry of the new PIN from stage 1; the stage-2 entry must match it exactly.
    var newPin by remember { mutableStateOf("") }
    // Holds 0 to 4 digits for the current stage and is cleared at every stage change, so the boxes
    // start empty.
    var pin by remember { mutableStateOf("") }                   // current entry
    var err by remember { mutableStateOf("") }
    // True while a request is running; it disables the keypad, the links, the back button and
    // dismissal.
    var busy by remember { mutableStateOf(false) }
    // When set, a successful stage-0 verification enrolls the fingerprint and closes the dialog
    // instead of moving to stage 1.
    var wantBio by remember { mutableStateOf(false) }            // verify→enroll fingerprint
    // Read once when first composed; only the "Disable fingerprint" action changes it afterwards.
    var enrolled by remember { mutableStateOf(BioPin.isEnrolled(context)) }
    var showForgot by remember { mutableStateOf(false) }

    // Pulls a user-facing "message" out of a backend Response (success or error body)
    // and passes it through pinEn.
    fun msgOf(r: Response<ResponseBody>): String {
        // Any failure while reading the body gives an empty string. Each response body is read
        // once, and callers call msgOf at most once per response.
        val text = try {
            (if (r.isSuccessful) r.body() else r.errorBody())?.string() ?: ""
        } catch (e: Exception) { "" }
        // An unparseable body or a missing "message" key passes an empty string on, and callers
        // add their own fallback with ifBlank.
        return pinEn(try { JSONObject(text).optString("message") } catch (e: Exception) { "" })
    }

    // Clears every entry and goes back to the first stage for this flow; it leaves err alone, so
    // callers set err after calling it.
    fun restart() { oldPin = ""; newPin = ""; pin = ""; stage = if (hasPin) 0 else 1 }

    // Called with exactly 4 digits. Stage 0 checks the PIN on the server, stage 1 stores the
    // entry, and stage 2 compares it and then saves.
    fun submit(code: String) {
        if (stage == 0) {
            // Verify the current PIN with the server before moving on.
            busy = true
            scope.launch {
                try {
                    val r = NetworkModule.apiService.pinVerify(mapOf("pin" to code))
                    if (r.isSuccessful) {
                        // The current PIN was just VERIFIED. Either enroll fingerprint and
                        // finish, or move on to entering the new PIN.
                        if (wantBio && BioPin.available(context)) {
                            // If no activity is found, the flow restarts at the current-PIN stage
                            // without enrolling, since wantBio is already cleared.
                            val activity = BioPin.findActivity(context)
                            wantBio = false; pin = ""
                            if (activity == null) restart()
                            else BioPin.enroll(activity, code) { ok ->
                                Toast.makeText(context, if (ok) "Fingerprint enabled" else "Fingerprint was not enabled", Toast.LENGTH_LONG).show()
                                // Closes whether enrollment succeeded or not; the toast tells the
                                // user which it was.
                                onClose()
                            }
                        } else {
                            // Keeps the verified code so pinChange can send it later without
                            // asking again.
                            oldPin = code; pin = ""; stage = 1
                        }
                    } else { err = msgOf(r).ifBlank { "Wrong PIN" }; pin = "" }
                } catch (e: Exception) { err = "Network error. Please try again"; pin = "" }
                // Runs after success, rejection and exceptions alike, so input is enabled again in
                // every case.
                busy = false
            }
        } else if (stage == 1) { newPin = code; pin = ""; stage = 2 }          // enter NEW
        else {
            // On a mismatch only the new-PIN entry is repeated and oldPin is kept. Example: newPin
            // "2580" then confirm "2581" shows the error and returns to stage 1.
            if (code != newPin) { err = "PINs do not match. Please try again"; newPin = ""; pin = ""; stage = 1 }
            else {
                // After confirming the NEW pin -> save it as the CURRENT pin (set or change).
                busy = true
                scope.launch {
                    try {
                        // hasPin picks a change request carrying the stored oldPin, or a
                        // first-time set.
                        val r = if (hasPin)
                            NetworkModule.apiService.pinChange(mapOf("oldPin" to oldPin, "newPin" to code))
                        else
                            NetworkModule.apiService.pinSet(mapOf("pin" to code))
                        if (r.isSuccessful) {
                            Toast.makeText(context, msgOf(r).ifBlank { "PIN saved successfully" }, Toast.LENGTH_LONG).show()
                            BioPin.clear(context) // fingerprint setup is cleared after saving a PIN
                            onClose()
                        } else {
                            // Example: a 500 reply with no "message" shows "Error 500".
                            val m = msgOf(r).ifBlank { "Error ${r.code()}" }
                            // restart comes first because it does not touch err. On failure the
                            // whole flow starts over, so a change asks for the current PIN again.
                            restart(); err = m
                        }
                    } catch (e: Exception) { restart(); err = "Network error. Please try again" }
                    busy = false
                }
            }
        }
    }

    // Each key clears err. "<" deletes the last digit, and digits are added up to 4. Example:
    // "123" plus "4" gives "1234", which is passed straight to submit.
    fun onKey(k: String) {
        err = ""
        if (k == "<") { if (pin.isNotEmpty()) pin = pin.dropLast(1) }
        else if (pin.length < 4) { pin += k; if (pin.length == 4) submit(pin) }
    }

    // Runs once when the dialog enters composition and decides which flow the user sees.
    LaunchedEffect(Unit) {
        // A null body parses as "{}" and yields hasPin = false. On a failed reply or an exception
        // hasPin also stays false, so the screen falls back to the create flow with an error shown.
        try {
            val r = NetworkModule.apiService.getPinStatus()
            // A reply without a "hasPin" key also gives false.
            if (r.isSuccessful) hasPin = JSONObject(r.body()?.string() ?: "{}").optBoolean("hasPin", false)
            else err = msgOf(r).ifBlank { "Error ${r.code()}" }
        } catch (e: Exception) { err = "Network error" }
        // The stage is set only after the status is known, and the keypad stays disabled until
        // loading turns false.
        stage = if (hasPin) 0 else 1
        loading = false
    }

    val titleTxt = if (hasPin) "Change MPIN" else "Create MPIN"
    val instruction = when (stage) { 0 -> "Enter current PIN"; 1 -> if (hasPin) "Enter new PIN" else "Create new PIN"; else -> "Confirm new PIN" }
    // Loading takes precedence, so no stage hint shows before the status arrives.
    val instructionSub = when {
        loading -> "Loading..."
        stage == 0 -> if (wantBio) "Enter your PIN to enable fingerprint" else "Enter your current 4-digit PIN"
        stage == 1 -> "Easy PINs like 1111 or 1234 are not allowed"
        else -> "Re-enter the new PIN to confirm"
    }

    // While a request runs, back and dismissal do nothing, and outside taps never dismiss.
    Dialog(onDismissRequest = { if (!busy) onClose() }, properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(Color.White).navigationBarsPadding()) {
            // Forgot MPIN dialog
            if (showForgot) {
                // Completing the forgot flow clears fingerprint data and closes this screen too;
                // dismissing it returns to PIN entry.
                ForgotPinDialog(
                    onDone = { BioPin.clear(context); showForgot = false; onClose() },
                    onDismiss = { showForgot = false }
                )
            }
            // -------- header --------
            Column(
                modifier = Modifier.fillMaxWidth().background(MBlue, RoundedCornerShape(bottomStart = 28.dp, bottomEnd = 28.dp)).padding(start = 8.dp, end = 8.dp, top = 20.dp, bottom = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Ignored while busy so a running request is not left without its screen.
                    IconButton(onClick = { if (!busy) onClose() }) { Icon(Icons.Default.ArrowBack, null, tint = Color.White) }
                }
                Image(painter = painterResource(R.drawable.digitoll_logo_new), contentDescription = null, modifier = Modifier.size(52.dp).clip(RoundedCornerShape(12.dp)))
                Spacer(Modifier.height(8.dp))
                Text("DigiToll", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                Text(titleTxt, color = Color(0xFFDCE8FF), fontSize = 14.sp)
            }

            // -------- content --------
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.height(24.dp))
                Text(instruction, color = Color(0xFF0F172A), fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Text(instructionSub, color = Color(0xFF64748B), fontSize = 14.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(24.dp))

                Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    for (i in 0 until 4) {
                        val filled = i < pin.length
                        // The outlined box is the next one to fill. Example: with pin "12", boxes
                        // 0 and 1 show dots and box 2 is outlined; with 4 digits none is outlined.
                        val isActiveBox = i == pin.length
                        Box(
                            modifier = Modifier.size(56.dp).clip(RoundedCornerShape(14.dp)).background(Color(0xFFF5F8FF))
                                .border(1.5.dp, if (isActiveBox) MBlue else Color(0xFFD0DCF5), RoundedCornerShape(14.dp)),
                            contentAlignment = Alignment.Center
                        ) { if (filled) Box(Modifier.size(14.dp).clip(CircleShape).background(Color(0xFF0F172A))) }
                    }
                }

                Spacer(Modifier.height(12.dp))
                // While busy, the status text replaces the error text. The fixed height keeps the
                // keypad from shifting when a message appears.
                Text(
                    text = if (busy) "Please wait..." else err,
                    color = if (busy) MBlue else Color(0xFFDC2626),
                    fontSize = 14.sp, textAlign = TextAlign.Center, modifier = Modifier.height(28.dp)
                )

                // Offered only at the current-PIN stage of the change flow, and only when BioPin
                // reports it is available.
                if (hasPin && stage == 0 && !loading && BioPin.available(context)) {
                    Text(
                        text = if (enrolled) "Disable fingerprint"
                               else if (wantBio) "Cancel fingerprint setup" else "Enable fingerprint",
                        color = MBlue, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                        modifier = Modifier.clickable(enabled = !busy) {
                            // Disabling happens at once without a PIN. Enabling only toggles
                            // wantBio, and enrollment waits for the PIN to be verified.
                            if (enrolled) {
                                BioPin.clear(context); enrolled = false; wantBio = false
                                Toast.makeText(context, "Fingerprint disabled", Toast.LENGTH_LONG).show()
                            } else { wantBio = !wantBio; err = "" }
                        }.padding(8.dp)
                    )
                }
                // Shown only when a PIN exists and the current PIN is being asked for.
                if (hasPin && stage == 0 && !loading) {
                    Text(
                        "Forgot MPIN?", color = MBlue, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                        modifier = Modifier.clickable(enabled = !busy) { showForgot = true }.padding(8.dp)
                    )
                }
                Text("Never share your PIN with anyone", color = Color(0xFF64748B), fontSize = 12.sp)

                Spacer(Modifier.weight(1f))
                // 3×4 keypad. The empty string is a blank cell with no background and no click
                // handler.
                val keys = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("", "0", "<"))
                keys.forEach { row ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        row.forEach { k ->
                            Box(
                                modifier = Modifier.weight(1f).height(52.dp).clip(RoundedCornerShape(16.dp))
                                    .then(if (k.isEmpty()) Modifier else Modifier.background(Color(0xFFEEF3FF)))
                                    .then(if (k.isEmpty() || busy || loading) Modifier else Modifier.clickable { onKey(k) }),
                                contentAlignment = Alignment.Center
                            ) { if (k == "<") Text("⌫", color = MBlue, fontSize = 24.sp) else Text(k, color = Color(0xFF111827), fontSize = 26.sp, fontWeight = FontWeight.Medium) }
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}
