/*
 * Asks for a transaction PIN before running an action. PinGate.ask queries the server for PIN
 * status. When a PIN exists, or the answer can't be read, it stores the action in pending and sets
 * visible, which makes PinGateHost compose PinGateDialog. The dialog fetches the status again,
 * then either verifies the existing PIN or creates one from two matching entries and saves it. On
 * success finish stores the PIN in PinSession and runs pending; optional fingerprint setup or
 * unlock through BioPin can sit between entry and finish, and closing without success drops
 * pending.
 */
package com.example.ui.screens

import androidx.compose.runtime.mutableStateOf
import com.example.data.remote.NetworkModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import android.content.Context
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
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
import com.example.R
import com.example.data.remote.PinSession
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Zaroori kaam se pehle PIN maangne ka ek simple gate.
 * Agar user ne PIN laga ya nahi — ye seedha server se poochh leta hai.
 * - PIN lagaya hua hai (ya jawab nahi mila): pehle PIN dialog dikhta hai, pass hone par hi kaam chalta hai
 * - PIN laga hi nahi: kaam turant chal jaata hai
 */
internal object PinGate {
    /** Gate dikhana hai to true. */
    val visible = mutableStateOf(false)
    /** Pass hone par jo karna hai — ask() bharta hai. */
    var pending: (() -> Unit)? = null

    /** Gate khol do: PIN lagaa hua hai to hi PIN dialog dikhega, warna turant chalega. */
    fun ask(onOk: () -> Unit) {
        // Each call launches its own coroutine on the main dispatcher and applies the result
        // there.
        CoroutineScope(Dispatchers.Main).launch {
            var hasPin = true // server se jawab na mile to bhi PIN maangte hain
            try {
                val r = NetworkModule.apiService.getPinStatus()
                if (r.isSuccessful) {
                    // Only a successful response is parsed; a missing body or a missing hasPin key
                    // still counts as having a PIN, so only an explicit false skips the dialog.
                    hasPin = JSONObject(r.body()?.string() ?: "{}").optBoolean("hasPin", true)
                }
            } catch (_: Exception) {}
            // pending is set before visible so the dialog, once composed, already has the action
            // to run.
            if (hasPin) {
                pending = onOk
                visible.value = true
            } else {
                // Clearing pending drops any action left from an earlier ask before this one runs
                // directly.
                pending = null
                onOk()
            }
        }
    }
}

/**
 * Must be placed in a composition for the gate to appear; it reads visible, so a change from ask
 * or finish recomposes it and adds or removes the dialog.
 */
@Composable
fun PinGateHost() {
    if (!PinGate.visible.value) return
    PinGateDialog()
}

private val PinBlue = Color(0xFF0B57D0)

@Composable
private fun PinGateDialog() {
    val scope = rememberCoroutineScope()
    // loading and hasPin start true, so until the status call ends the title reads Enter PIN and
    // the keypad is disabled.
    var loading by remember { mutableStateOf(true) }
    var hasPin by remember { mutableStateOf(true) }
    var firstPin by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val context = LocalContext.current
    var viaBio by remember { mutableStateOf(false) }
    // Read once when the dialog is first composed; it drops to false when unlocking fails, when
    // the server rejects a fingerprint-sourced PIN, or after a forgot-PIN reset.
    var bioReady by remember { mutableStateOf(BioPin.isEnrolled(context)) }
    var showOffer by remember { mutableStateOf(false) }        // "enable fingerprint?" after a successful PIN
    var wantBio by remember { mutableStateOf(false) }          // turn on fingerprint with next typed pin
    var offerPin by remember { mutableStateOf("") }
    var showForgot by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        try {
            // As in PinGate.ask: a missing body or key, or a failed call, still asks for the PIN.
            val r = NetworkModule.apiService.getPinStatus()
            hasPin = org.json.JSONObject(r.body()?.string() ?: "{}").optBoolean("hasPin", true)
        } catch (e: Exception) { error = "Network error" }
        // Runs whether or not the call failed, which enables the keypad and triggers the
        // fingerprint effect below.
        loading = false
    }

    // With no PIN, an empty firstPin means the first entry; once four digits are kept in firstPin
    // the title becomes Confirm PIN.
    val title = when { hasPin -> "Enter PIN"; firstPin.isEmpty() -> "Create new PIN"; else -> "Confirm PIN" }
    // The fingerprint-setup hint outranks every other subtitle, including Loading.
    val subtitle = when {
        wantBio && hasPin && !bioReady -> "Enter your PIN once to enable fingerprint"
        loading -> "Loading..."
        hasPin -> "Enter your 4-digit PIN to confirm this payment"
        firstPin.isEmpty() -> "Set a 4-digit PIN to keep your payments safe"
        else -> "Re-enter the same PIN to confirm"
    }

    // Closes the gate; on success stores the PIN in the session and runs the pending action.
    fun finish(success: Boolean, pinArg: String = "") {
        // pending is taken and cleared before anything runs, so the action fires at most once;
        // hiding visible makes PinGateHost drop this dialog and its remembered state. On failure
        // the action is discarded unrun.
        val a = PinGate.pending; PinGate.pending = null; PinGate.visible.value = false
        if (success) { if (pinArg.isNotEmpty()) PinSession.set(pinArg); a?.invoke() }
    }

    fun afterOk(s: String) {
        // If fingerprint was requested before a typed PIN, the PIN is enrolled and finish runs
        // from the enroll callback, or at once when no activity is found. Otherwise a typed PIN
        // may bring up the offer dialog. A fingerprint-sourced PIN, or no offer, finishes straight
        // away.
        if (wantBio && !viaBio && BioPin.available(context)) {
            val act = BioPin.findActivity(context) ?: return finish(true, s)
            BioPin.enroll(act, s) { finish(true, s) }           // save fingerprint, then finish
        }
        else if (!viaBio && BioPin.canOffer(context)) { offerPin = s; showOffer = true }
        else finish(true, s)
    }

    fun msgOf(resp: Response<ResponseBody>): String {
        // Reads the success body or the error body; any read or parse failure yields an empty
        // string, which callers replace with their own fallback. The message goes through pinEn
        // before display.
        val raw = try { (if (resp.isSuccessful) resp.body() else resp.errorBody())?.string() ?: "" } catch (e: Exception) { "" }
        return pinEn(try { org.json.JSONObject(raw).optString("message") } catch (e: Exception) { "" })
    }

    // With a PIN it verifies. Otherwise the first four digits go to firstPin, and a differing
    // second entry restarts creation (1234 then 1243 clears both). A matching second entry is
    // saved with pinSet.
    fun submit(s: String) {
        // busy is raised before the launch and lowered after, which blocks the keys, the links and
        // dismissal while the call runs.
        if (hasPin) {
            busy = true
            scope.launch {
                try {
                    val r = NetworkModule.apiService.pinVerify(mapOf("pin" to s))
                    if (r.isSuccessful) afterOk(s)
                    else { if (viaBio) { BioPin.clear(context); bioReady = false; viaBio = false }   // stored pin changed -> drop bio
                           val m = msgOf(r); error = if (m.isBlank()) "Wrong PIN" else m; pin = "" }
                } catch (e: Exception) { error = "Network error. Please try again"; pin = "" }
                busy = false
            }
        } else if (firstPin.isEmpty()) { firstPin = s; pin = ""; error = "" }
        else if (firstPin != s) { error = "PINs do not match. Please start again"; firstPin = ""; pin = "" }
        else {
            // Matching confirmation; any failure clears both entries so creation starts over.
            busy = true
            scope.launch {
                try {
                    val r = NetworkModule.apiService.pinSet(mapOf("pin" to s))
                    if (r.isSuccessful) afterOk(s)
                    else { val m = msgOf(r); error = if (m.isBlank()) "Could not set PIN" else m; firstPin = ""; pin = "" }
                } catch (e: Exception) { error = "Network error. Please try again"; firstPin = ""; pin = "" }
                busy = false
            }
        }
    }

    fun onKey(k: String) {
        // Any key press clears the previous message.
        error = ""
        if (k == "<") { if (pin.isNotEmpty()) pin = pin.dropLast(1); return }
        // Input stops at four digits, and the fourth submits at once. Example: pin 123 plus key 4
        // becomes 1234 and is submitted; later digits are ignored until a failure clears pin.
        if (pin.length < 4) { pin += k; if (pin.length == 4) submit(pin) }
    }

    // Unlocks the stored PIN with the fingerprint and verifies it; a failed prompt drops the fingerprint state.
    fun promptBio() {
        // Returns without prompting when no activity is found.
        val act = BioPin.findActivity(context) ?: return
        // viaBio marks the PIN as fingerprint-sourced, so afterOk skips enrollment and the offer,
        // and a server rejection clears the stored fingerprint; filling pin shows all four dots.
        BioPin.unlock(act, { bp -> viaBio = true; pin = bp; submit(bp) }) { bioReady = false; viaBio = false }
    }

    // Returning user with a fingerprint: authenticate via biometric, then verify with the stored MPIN.
    LaunchedEffect(loading) {
        // Keyed on loading, so nothing happens on first composition. Once the status call ends, a
        // user with a PIN and a stored fingerprint is prompted automatically.
        if (!loading && hasPin && bioReady) promptBio()
    }

    // Forgot MPIN: after a reset, drop the stored fingerprint and clear the entry.
    if (showForgot) ForgotPinDialog(
        onDone = { BioPin.clear(context); bioReady = false; showForgot = false; pin = ""; error = "" },
        onDismiss = { showForgot = false },
    )

    // Fingerprint offer after a successful PIN; "Enable Now" opens the system prompt right away.
    if (showOffer) {
        // Both buttons record the offer with markAsked and finish with offerPin; Enable Now first
        // enrolls it, finishing from the enroll callback or at once if no activity is found.
        AlertDialog(onDismissRequest = { },   // a button must be chosen
            confirmButton = { TextButton({ showOffer = false; BioPin.markAsked(context); val act = BioPin.findActivity(context) ?: return@TextButton finish(true, offerPin)
                BioPin.enroll(act, offerPin) { finish(true, offerPin) } }) { Text("Enable Now") } },
            dismissButton = { TextButton({ showOffer = false; BioPin.markAsked(context); finish(true, offerPin) }) { Text("Not Now") } },
            title = { Text("Enable fingerprint?") },
            text = { Text("Use your fingerprint instead of typing your PIN next time.") },
        )
    }

    // Fullscreen sheet
    Dialog(
        onDismissRequest = { if (!busy) finish(false) },
        properties = androidx.compose.ui.window.DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false),
    ) {
        Column(Modifier.fillMaxSize().background(Color.White)
            .navigationBarsPadding()) {
            Column(Modifier.fillMaxWidth().background(PinBlue, RoundedCornerShape(bottomStart = 28.dp, bottomEnd = 28.dp)).padding(start = 8.dp, end = 8.dp, top = 20.dp, bottom = 14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Close and system back both end as failure, which discards the pending
                    // action, but neither works while a request is running.
                    IconButton(onClick = { if (!busy) finish(false) }) { Icon(Icons.Filled.Close, null, tint = Color.White) }
                }
                Image(painterResource(R.drawable.digitoll_logo_new), null, modifier = Modifier.size(52.dp).clip(RoundedCornerShape(12.dp)))
                Spacer(Modifier.height(8.dp))
                Text("DigiToll", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                Text("FASTag • Recharge • Payments", color = Color(0xFFDCE8FF), fontSize = 13.sp)
            }
            Column(Modifier.fillMaxWidth().weight(1f).padding(horizontal = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Spacer(Modifier.height(24.dp))
                Text(title, color = Color(0xFF0F172A), fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Text(subtitle, color = Color(0xFF64748B), fontSize = 14.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(24.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                    // The slot whose index equals the digits typed gets the blue border as the
                    // next position, so four digits highlight none; filled slots show a dot, never
                    // the digit.
                    repeat(4) { i -> Box(Modifier.size(56.dp).clip(RoundedCornerShape(14.dp)).background(Color(0xFFF5F8FF)).border(1.5.dp, if (i == pin.length) PinBlue else Color(0xFFD0DCF5), RoundedCornerShape(14.dp)), contentAlignment = Alignment.Center) {
                        if (i < pin.length) Box(Modifier.size(14.dp).clip(CircleShape).background(Color(0xFF0F172A)))
                    } }
                }
                Spacer(Modifier.height(12.dp))
                // The fixed 28 dp height keeps the keypad from shifting when a message appears or
                // clears.
                Text(if (busy) "Please wait..." else error, color = if (busy) PinBlue else Color(0xFFDC2626), fontSize = 14.sp, textAlign = TextAlign.Center, modifier = Modifier.height(28.dp))

                // The fingerprint option is shown once the status call is done, unless it reported
                // no PIN.
                if (hasPin && !loading && BioPin.available(context)) Text(
                    when { bioReady -> "Use fingerprint"; wantBio -> "Cancel fingerprint setup"; else -> "Enable fingerprint" }, color = PinBlue, fontSize = 15.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                    modifier = Modifier.clickable(enabled = !busy) { if (bioReady) promptBio()
                        else { wantBio = !wantBio; error = "" } }.padding(8.dp),
                )
                // Shown only after the status call ends and only for an existing PIN; resetting it
                // clears the fingerprint and the entry.
                if (hasPin && !loading) Text("Forgot MPIN?", color = PinBlue, fontSize = 15.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Medium, modifier = Modifier.clickable(enabled = !busy) { showForgot = true }.padding(8.dp))
                Spacer(Modifier.weight(1f))

                // "<" is backspace; the empty key is a blank spacer
                val rows = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("", "0", "<"))
                rows.forEach { row ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        // Blank cells get no background or click; all other keys respond only once
                        // the status has loaded and while no request is running.
                        row.forEach { k -> Box(Modifier.weight(1f).height(52.dp).clip(RoundedCornerShape(16.dp)).then(if (k.isEmpty()) Modifier else Modifier.background(Color(0xFFEEF3FF))).then(if (k.isEmpty() || busy || loading) Modifier else Modifier.clickable { onKey(k) }), contentAlignment = Alignment.Center) {
                                if (k == "<") Text("⌫", color = PinBlue, fontSize = 24.sp) else Text(k, color = Color(0xFF111827), fontSize = 26.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Medium)
                            } }
                    }
                }
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}
