/*
 * Shows a full-screen dialog that walks a user through a document-based KYC check in three stages:
 * choose a document type, enter details, then see a result. On entry it asks the backend for KYC
 * status, which can narrow the offered documents or skip straight to the result stage. All form
 * and progress values live in remembered state inside KycDialog and are passed as MutableState
 * objects to the top-level helpers pickDob and submit, which write their results back into them.
 * submit validates locally, then posts the details and turns the response into either an inline
 * error on the form or the result stage.
 */
package com.example.ui.screens

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.R
import com.example.data.remote.NetworkModule
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private val KBlue = Color(0xFF0B57D0)

/**
 * Single-line text field that spans the width, followed by a fixed 10dp gap so stacked fields are
 * evenly spaced; the caller's onChange decides what text is actually stored.
 */
@Composable
private fun KField(label: String, value: String, caps: KeyboardCapitalization, onChange: (String) -> Unit) {
    OutlinedTextField(value = value, onValueChange = onChange, label = { Text(label) },
        modifier = Modifier.fillMaxWidth(), singleLine = true,
        keyboardOptions = KeyboardOptions(capitalization = caps))
    Spacer(Modifier.height(10.dp))
}

/**
 * Selectable row for one document type; the whole row and its radio button call the same onClick,
 * and selected changes only the fill, the border width and the border colour.
 */
@Composable
private fun DocCard(code: String, title: String, subtitle: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(if (selected) Color(0xFFF0F6FF) else Color.White)
            .border(if (selected) 2.dp else 1.dp, if (selected) KBlue else Color(0xFFD0DCF5), RoundedCornerShape(16.dp))
            .clickable(onClick = onClick).padding(16.dp)
    ) {
        Box(Modifier.size(52.dp).clip(CircleShape).background(Color(0xFFE0ECFF)), contentAlignment = Alignment.Center) {
            Text(code, color = KBlue, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.size(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = Color(0xFF0F172A), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = Color(0xFF64748B), fontSize = 13.sp)
        }
        RadioButton(selected = selected, onClick = onClick)
    }
}

/**
 * Full-width button built from a clickable Box; when enabled is false, clicks are ignored and a
 * lighter fill is drawn, so one flag controls both behaviour and look.
 */
@Composable
private fun PrimaryBtn(label: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier.fillMaxWidth().height(54.dp).clip(RoundedCornerShape(16.dp))
            .background(if (enabled) KBlue else Color(0xFF9DB8E8)).clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) { Text(label, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold) }
}

/**
 * Opens the platform date picker and writes the chosen date into dob as day/month/year with zero
 * padding; this is the only place dob is written, so its format stays fixed.
 */
private fun pickDob(context: Context, dob: MutableState<String>) {
    val cal = Calendar.getInstance()
    cal.add(Calendar.YEAR, -30) // default view ~30 years back
    // DatePicker months are zero-based, hence m + 1: picking 5 March 1994 arrives as y=1994, m=2,
    // d=5 and is stored as "05/03/1994".
    val dialog = DatePickerDialog(
        context,
        { _, y, m, d ->
            dob.value = String.format("%02d/%02d/%04d", d, m + 1, y)
        },
        cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)
    )
    // Caps the selectable range at the current moment, so a future birth date cannot be picked.
    dialog.datePicker.maxDate = System.currentTimeMillis()
    dialog.show()
}

/**
 * Each check that fails sets error and returns before any network call, so only the first problem
 * found is shown; after that it sends the details on scope and writes the outcome into the passed
 * states.
 */
private fun submit(
    scope: CoroutineScope,
    error: MutableState<String>,
    docNumber: MutableState<String>,
    docType: MutableState<String>,
    firstName: MutableState<String>,
    middleName: MutableState<String>,
    lastName: MutableState<String>,
    dob: MutableState<String>,
    busy: MutableState<Boolean>,
    resultOk: MutableState<Boolean>,
    resultMsg: MutableState<String>,
    stage: MutableState<Int>
) {
    // Clearing the error first means an earlier message disappears as soon as a new attempt
    // starts, whether or not the attempt passes validation.
    error.value = ""
    val num = docNumber.value.trim()
    // A PAN must be exactly five capitals, four digits and one capital, which matches the
    // 10-character cap in the input filter; only PAN and DL get a number-format check.
    if (docType.value == "PAN" && !Regex("^[A-Z]{5}[0-9]{4}[A-Z]$").matches(num)) {
        error.value = "Enter a valid PAN number, for example ABCDE1234F"; return
    }
    // Two capitals then 11 to 14 digits, so 13 to 16 characters in all, which fits the
    // 16-character input cap; the input filter accepts any letter or digit, so this check is where
    // other characters are rejected.
    if (docType.value == "DL" && !Regex("^[A-Z]{2}[0-9]{11,14}$").matches(num)) {
        error.value = "Enter a valid licence number, for example MH0320140001234"; return
    }
    // The middle name is optional and is not checked; it is sent trimmed, possibly as an empty
    // string.
    if (firstName.value.isBlank() || lastName.value.isBlank()) {
        error.value = "Enter your first name and last name"; return
    }
    if (dob.value.isBlank()) { error.value = "Select your date of birth"; return }

    // Set before launching so that the button is disabled and back-press dismissal is ignored
    // during the request; it is reset at the end of the coroutine.
    busy.value = true
    scope.launch {
        try {
            val resp = NetworkModule.apiService.kycVerify(
                mapOf(
                    "method" to docType.value,
                    "docNumber" to num,
                    "firstName" to firstName.value.trim(),
                    "middleName" to middleName.value.trim(),
                    "lastName" to lastName.value.trim(),
                    "dob" to dob.value
                )
            )
            // Reads whichever body the response carries; if that body is missing, text is null.
            val text = if (resp.isSuccessful) resp.body()?.string() else resp.errorBody()?.string()
            // A null, empty or non-JSON body becomes an empty object, so msg is empty and the
            // default texts below are used.
            val json = try { JSONObject(text ?: "{}") } catch (e: Exception) { JSONObject() }
            val msg = json.optString("message")
            // Branch order matters. Success moves to the result stage. Any 5xx keeps the user on
            // the form with an inline error so they can resubmit. A 429, or a message containing
            // "try again after", ends on the failure result screen. Anything else, say a 400 with
            // the message "Details do not match", shows that message inline on the form.
            when {
                resp.isSuccessful -> { resultOk.value = true; resultMsg.value = msg.ifBlank { "KYC verified" }; stage.value = 2 }
                resp.code() >= 500 -> error.value = msg.ifBlank { "Service is busy. Please try again" }
                msg.contains("try again after") || resp.code() == 429 -> {
                    resultOk.value = false; resultMsg.value = msg.ifBlank { "Verification failed" }; stage.value = 2
                }
                else -> error.value = msg.ifBlank { "Verification failed" }
            }
        } catch (e: Exception) {
            // Any exception thrown in the try block, including one from the request itself, lands
            // here and leaves the user on the form.
            error.value = "Network error. Please try again"
        }
        // Reached after both the normal path and the catch, so the form is re-enabled however the
        // request ended.
        busy.value = false
    }
}

@Composable
fun KycDialog(onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // True until the status request finishes or fails; while true, the body shows only the loading
    // text, whatever the stage.
    val loading = remember { mutableStateOf(true) }
    // Stage 2 can be reached from the status check or from submit; any value other than 0 or 1
    // shows the result view.
    val stage = remember { mutableStateOf(0) } // 0 select, 1 details, 2 result
    // Starts with both types and is replaced by the backend list only when that list is non-empty.
    val methods = remember { mutableStateOf(listOf("PAN", "DL")) }
    val docType = remember { mutableStateOf("PAN") }
    val docNumber = remember { mutableStateOf("") }

    // details
    val firstName = remember { mutableStateOf("") }
    val middleName = remember { mutableStateOf("") }
    val lastName = remember { mutableStateOf("") }
    val dob = remember { mutableStateOf("") }

    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val resultOk = remember { mutableStateOf(false) }
    val resultMsg = remember { mutableStateOf("") }

    // from backend status
    val fullLimit = remember { mutableStateOf(9999) }

    // Keyed on Unit, so it runs once each time the dialog enters composition.
    LaunchedEffect(Unit) {
        try {
            val resp = NetworkModule.apiService.getKycStatus()
            val json = JSONObject(resp.body()?.string() ?: "{}")
            // A missing fullLimit keeps the default; it is assigned before the checks below, so
            // the already-verified message shows the backend value.
            fullLimit.value = json.optInt("fullLimit", 9999)
            val mArr = json.optJSONArray("methods")
            // An absent or empty list leaves both defaults in place; otherwise the first listed
            // method becomes the preselected type.
            if (mArr != null && mArr.length() > 0) {
                methods.value = (0 until mArr.length()).map { mArr.getString(it) }
                docType.value = methods.value.first()
            }
            when {
                // Only the first matching case applies: disabled wins over verified, which wins
                // over a pending retry. If none matches, the stage stays 0 and the user picks a
                // document.
                !json.optBoolean("enabled", true) -> {
                    resultOk.value = false; resultMsg.value = "KYC is not available right now."; stage.value = 2
                }
                json.optBoolean("verified", false) -> {
                    resultOk.value = true; resultMsg.value = "Your KYC is already verified. Monthly wallet limit: Rs ${fullLimit.value}"; stage.value = 2
                }
                json.optInt("retryAfterMinutes", 0) > 0 -> {
                    // Rounds minutes up to whole hours: 1 gives 1, 60 gives (60+59)/60 = 1, and 61
                    // gives (61+59)/60 = 2.
                    val hrs = (json.optInt("retryAfterMinutes", 0) + 59) / 60
                    resultOk.value = false; resultMsg.value = "You have already tried today. Please try again in $hrs hour(s)."; stage.value = 2
                }
            }
        } catch (e: Exception) {
            // Covers both network failures and a status body that cannot be parsed.
            error.value = "Network error. Please close and try again."
        }
        // Cleared in every case so that the stages can render.
        loading.value = false
    }

    // Back-press dismissal is ignored while a request runs, and taps outside never dismiss.
    // Turning off the platform default width lets the content fill the screen.
    Dialog(
        onDismissRequest = { if (!busy.value) onClose() },
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false)
    ) {
        Column(Modifier.fillMaxSize().background(Color.White).navigationBarsPadding()) {
            // Header
            Column(
                Modifier.fillMaxWidth().background(KBlue, RoundedCornerShape(bottomStart = 28.dp, bottomEnd = 28.dp))
                    .padding(start = 8.dp, top = 32.dp, end = 8.dp, bottom = 22.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The back arrow does nothing while busy. From the details stage it returns to
                    // selection and keeps the entered values; from any other stage it closes the
                    // dialog.
                    IconButton(onClick = {
                        if (busy.value) return@IconButton
                        if (stage.value == 1) stage.value = 0 else onClose()
                    }) {
                        Text("<", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                    }
                }
                Image(painterResource(R.drawable.digitoll_logo_new), contentDescription = null,
                    modifier = Modifier.size(64.dp).clip(RoundedCornerShape(14.dp)))
                Spacer(Modifier.height(8.dp))
                Text("RoadPass", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                Text("Mini KYC", color = Color(0xFFDCE8FF), fontSize = 14.sp)
            }

            Column(
                modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.height(22.dp))

                when {
                    loading.value -> {
                        Text("Loading...", color = Color(0xFF64748B), fontSize = 15.sp)
                        if (error.value.isNotEmpty()) Text(error.value, color = Color(0xFFDC2626), fontSize = 14.sp)
                    }
                    stage.value == 0 -> {
                        Text("Select Document", color = Color(0xFF0F172A), fontSize = 24.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(6.dp))
                        Text("Verify with one document (PAN or Driving Licence) to raise your wallet limit to Rs ${fullLimit.value} per month.",
                            color = Color(0xFF64748B), fontSize = 14.sp, textAlign = TextAlign.Center)
                        Spacer(Modifier.height(20.dp))
                        // A card appears only for a type the backend listed, so a list containing
                        // just "DL" hides the PAN card.
                        if (methods.value.contains("PAN")) {
                            // Tapping a card also clears any typed number, even when the same card
                            // is tapped again.
                            DocCard("PAN", "PAN Card", "Verify using your PAN details", docType.value == "PAN") {
                                docType.value = "PAN"; docNumber.value = "" }
                            Spacer(Modifier.height(12.dp))
                        }
                        if (methods.value.contains("DL")) {
                            DocCard("DL", "Driving Licence", "Verify using your licence details", docType.value == "DL") {
                                docType.value = "DL"; docNumber.value = "" }
                            Spacer(Modifier.height(12.dp))
                        }
                        Spacer(Modifier.height(8.dp))
                        // Always enabled; the selected docType carries over into the details
                        // stage.
                        PrimaryBtn("Continue", true) { stage.value = 1 }
                        Spacer(Modifier.height(16.dp))
                    }
                    stage.value == 1 -> {
                        Text(if (docType.value == "PAN") "PAN Card Verification" else "Driving Licence Verification",
                            color = Color(0xFF0F172A), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(4.dp))
                        Text("Enter your details exactly as on the document.", color = Color(0xFF64748B), fontSize = 14.sp)
                        Spacer(Modifier.height(16.dp))

                        KField(if (docType.value == "PAN") "PAN number" else "Licence number", docNumber.value,
                            KeyboardCapitalization.Characters) {
                            // Each edit is uppercased, stripped to letters and digits, and cut to
                            // the type's maximum length, so pasting "ab cde-1234f" stores
                            // "ABCDE1234F".
                            docNumber.value = it.uppercase().filter { c -> c.isLetterOrDigit() }
                                .take(if (docType.value == "PAN") 10 else 16)
                        }
                        KField("First name", firstName.value, KeyboardCapitalization.Words) {
                            // Names keep only letters and spaces, capped at 40 characters; digits
                            // and punctuation are dropped as the user types.
                            firstName.value = it.filter { c -> c.isLetter() || c == ' ' }.take(40)
                        }
                        KField("Middle name (optional)", middleName.value, KeyboardCapitalization.Words) {
                            middleName.value = it.filter { c -> c.isLetter() || c == ' ' }.take(40)
                        }
                        KField("Last name", lastName.value, KeyboardCapitalization.Words) {
                            lastName.value = it.filter { c -> c.isLetter() || c == ' ' }.take(40)
                        }

                        // Date of birth — only via calendar
                        Box(
                            modifier = Modifier.fillMaxWidth().height(56.dp)
                                .border(1.dp, Color(0xFF79747E), RoundedCornerShape(4.dp))
                                .clickable { pickDob(context, dob) }.padding(horizontal = 16.dp),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            Text(
                                if (dob.value.isBlank()) "Date of birth (tap to select)" else dob.value,
                                color = if (dob.value.isBlank()) Color(0xFF79747E) else Color(0xFF111827),
                                fontSize = 16.sp
                            )
                        }
                        Spacer(Modifier.height(12.dp))

                        // Informational only; this screen keeps no count of attempts.
                        Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color(0xFFEAF2FF)).padding(12.dp)) {
                            Text("You get 3 tries. After 3 wrong tries, KYC is locked for 24 hours. Please check your details before submitting.",
                                color = KBlue, fontSize = 13.sp)
                        }
                        Spacer(Modifier.height(10.dp))
                        // While a request runs, this line shows a progress text in place of the
                        // error, hiding any stale message; when idle with no error, the line is
                        // blank.
                        Text(if (busy.value) "Please wait..." else error.value,
                            color = if (busy.value) KBlue else Color(0xFFDC2626), fontSize = 14.sp,
                            textAlign = TextAlign.Center)
                        Spacer(Modifier.height(6.dp))
                        // Disabled while busy, which blocks a second submit until the first
                        // coroutine resets busy.
                        PrimaryBtn(if (busy.value) "Verifying..." else "Submit & Verify", !busy.value) {
                            submit(scope, error, docNumber, docType, firstName, middleName, lastName, dob, busy, resultOk, resultMsg, stage)
                        }
                        Spacer(Modifier.height(20.dp))
                    }
                    else -> {
                        Spacer(Modifier.height(20.dp))
                        Box(
                            Modifier.size(84.dp).clip(CircleShape)
                                .background(if (resultOk.value) Color(0xFF16A34A) else Color(0xFFDC2626)),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(if (resultOk.value) "\u2713" else "\u2715", color = Color.White, fontSize = 44.sp, fontWeight = FontWeight.Bold)
                        }
                        Spacer(Modifier.height(18.dp))
                        Text(if (resultOk.value) "KYC Verified" else "Verification Failed",
                            color = Color(0xFF0F172A), fontSize = 24.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(8.dp))
                        // resultMsg comes from either the status check or the submit response,
                        // with default text when the backend message is blank.
                        Text(resultMsg.value, color = Color(0xFF475569), fontSize = 15.sp, textAlign = TextAlign.Center)
                        Spacer(Modifier.height(28.dp))
                        // Closes regardless of outcome; from this stage the back arrow also closes
                        // rather than returning to the form.
                        PrimaryBtn("Done", true) { onClose() }
                        Spacer(Modifier.height(20.dp))
                    }
                }
            }
        }
    }
}
