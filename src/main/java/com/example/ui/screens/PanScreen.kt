/*
 * Loads the fee for a PAN check once, then lets the user type a PAN, filtered to its letter and
 * digit layout, and tick a consent box. After a confirm dialog and PinGate.ask, it sends the
 * number to the check endpoint and shows the outcome in a result alert. The remembered state
 * drives the screen: price and priceLoaded feed the fee cards and the button label, and busy
 * drives the overlay and disables the button. resTitle, resDetail and resGood together decide
 * whether the alert appears and how it is coloured. The steps run in a fixed order: the price must
 * load before the button enables, the button opens the confirm dialog, and Continue calls check
 * only through PinGate.ask.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.example.R
import com.example.data.remote.NetworkModule
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Locale

@Composable
fun PanScreen(navController: NavController) {
    val scope = rememberCoroutineScope()
    var pan by remember { mutableStateOf("") }
    var consent by remember { mutableStateOf(false) }
    var price by remember { mutableStateOf<String?>(null) }
    var priceLoaded by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var showConfirm by remember { mutableStateOf(false) }
    var resTitle by remember { mutableStateOf<String?>(null) }
    var resDetail by remember { mutableStateOf("") }
    var resGood by remember { mutableStateOf<Boolean?>(null) }

    // Keyed on Unit, so the price is fetched once when the screen first composes, not on later
    // recompositions.
    LaunchedEffect(Unit) {
        try {
            val body = NetworkModule.apiService.getPanPrice().let { if (it.isSuccessful) it.body()?.string() else null }
            val d = body?.let { JSONObject(it).optJSONObject("data") }
            // A JSON null or a missing price leaves price null, which keeps the check button
            // disabled. A numeric 49.0 is shown as "49" because the ".0" suffix is dropped.
            price = d?.opt("price")?.let { if (it == JSONObject.NULL) null else it.toString().removeSuffix(".0") }
        } catch (_: Exception) { price = null }
        // This is set whether the fetch succeeded or failed, so the fee cards can tell a finished
        // load with no price from one still in progress.
        priceLoaded = true
    }

    // busy is set before the coroutine starts, so the button disables at once and a second tap
    // cannot launch a second request. The finally block always clears it.
    fun check() {
        busy = true
        scope.launch {
            try {
                val resp = NetworkModule.apiService.panCheck(mapOf("panNumber" to pan))
                // For a non-2xx response the error body is read instead, so a server message can
                // still be shown to the user.
                val raw = if (resp.isSuccessful) resp.body()?.string() else resp.errorBody()?.string()
                // A null, empty or non-JSON body gives a null parsed value, which falls through to
                // the failure branch.
                val parsed = try { JSONObject(raw ?: "") } catch (_: Exception) { null }
                val d = parsed?.optJSONObject("data")
                if (parsed != null && parsed.optBoolean("success", false) && d != null) {
                    val status = d.optString("panStatus")
                    // The PAN counts as valid only if the upper-cased status contains this phrase.
                    // For example, "Existing and Valid" gives true, while any other status gives
                    // false and a red title.
                    val valid = status.uppercase().contains("EXISTING AND VALID")
                    resGood = valid
                    resTitle = if (valid) "PAN is valid" else "PAN could not be verified"
                    resDetail = "Name: ${d.optString("name")}\nStatus: ${if (status.uppercase().contains("EXISTING AND VALID")) "Valid and active" else d.optString("panStatus")}\nAadhaar link: ${if (d.optBoolean("aadhaarSeeded", false)) "Yes, linked" else "Not linked"}\nType: ${panType(d.optString("category"))}"
                } else {
                    // A null resGood means neutral title colour and no Share or Save PDF buttons
                    // in the result alert.
                    resGood = null; resTitle = "Failed"
                    val msg = parsed?.optString("message").orEmpty()
                    // When the server sends no message, the HTTP code is used instead, for example
                    // "Failed (502)".
                    resDetail = (msg.ifBlank { "Failed (${resp.code()})" }) + "\n\nYour money has been refunded."
                }
            } catch (e: Exception) {
                // Any thrown exception ends up here, including network failures and errors raised
                // while building the result.
                resGood = null; resTitle = "Failed"
                resDetail = "Network error. Please check History first, then try again."
            } finally { busy = false }
        }
    }

    Scaffold(topBar = { TopAppBar(title = {}, navigationIcon = { IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.Default.ArrowBack, "Back") } }, colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF0B3FA8), titleContentColor = Color.White, navigationIconContentColor = Color.White)) }) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState())) {
            IdFormHeader(R.drawable.ic_pan, "PAN Verification", "PAN Details & Validity Check")
            Spacer(modifier = Modifier.height(14.dp))
            OutlinedTextField(value = pan, onValueChange = { pan = panMask(it) }, modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("ABCDE1234F") }, leadingIcon = { Icon(Icons.Default.Person, null) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text), singleLine = true, shape = RoundedCornerShape(12.dp))
            Spacer(modifier = Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.Top) {
                Checkbox(checked = consent, onCheckedChange = { consent = it })
                Text("I am providing my own, or an authorized person's, PAN details for checking. This number is not saved in the app.", style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 12.dp))
            }
            Spacer(modifier = Modifier.height(12.dp))
            IdFeeCards(priceLoaded, price)
            Spacer(modifier = Modifier.height(24.dp))
            Button(onClick = { showConfirm = true }, modifier = Modifier.fillMaxWidth().height(54.dp),
                enabled = price != null && !busy && pan.length == 10 && consent, shape = RoundedCornerShape(26.dp)) {
                Text(if (busy) "Please wait..." else "Check ₹${price ?: "-"}")
            }
        }
    }

    // Shown while busy is true, which covers the whole check request.
    ProcessingOverlay(busy, "PAN", "Verifying")

    if (showConfirm) {
        // Continue closes the dialog before asking for the PIN, and check runs only from PinGate's
        // callback. The dialog text masks the middle of the PAN, so "ABCDE1234F" appears as
        // "ABCXXXXX4F".
        AlertDialog(onDismissRequest = { showConfirm = false },
            confirmButton = { TextButton(onClick = { showConfirm = false; PinGate.ask { check() } }) { Text("Continue") } },
            dismissButton = { TextButton(onClick = { showConfirm = false }) { Text("Cancel") } },
            title = { Text("Confirm") },
            text = { Text("PAN ${pan.take(3)}XXXXX${pan.takeLast(2)}: ₹${price} will be deducted from your wallet.") })
    }

    if (resTitle != null) {
        // resTitle is non-null inside this branch. Copying it and resGood into vals gives the
        // lambdas below fixed values.
        val t = resTitle!!; val g = resGood
        // The first argument maps true to 0, null to 1 and false to 2. onDismiss does nothing, so
        // only Done closes the alert. Done clears the PAN and consent but keeps the loaded price.
        ResultAlert(when (g) { true -> 0; false -> 2; null -> 1 }, onDismiss = {},
            title = { Text(t, color = when (g) { true -> Color(0xFF16A34A); false -> Color(0xFFDC2626); null -> MaterialTheme.colorScheme.onSurface }, fontWeight = FontWeight.Bold) },
            text = { Text(resDetail) },
            confirmButton = { TextButton(onClick = { resTitle = null; pan = ""; consent = false }) { Text("Done") } },
            dismissButton = { if (g != null) { val ctx = LocalContext.current; Row(verticalAlignment = Alignment.Top) { TextButton(onClick = { shareResultText(ctx, t, resDetail) }) { Text("Share") }; TextButton(onClick = { saveResultPdf(ctx, t, resDetail) }) { Text("Save PDF") } } } })
    }
}

// Keeps at most 10 characters in PAN layout: five letters, four digits, one letter.
fun panMask(raw: String): String {
    // Each character is placed by its current output position: positions 0 to 4 take letters, 5 to
    // 8 take digits, and 9 takes a letter. Any character that does not fit its slot is dropped
    // without advancing the position.
    val sb = StringBuilder()
    // Locale.ROOT keeps upper-casing independent of the device language, so lowercase input is
    // accepted and converted.
    for (ch in raw.uppercase(Locale.ROOT)) {
        if (sb.length >= 10) break
        val pos = sb.length
        // For example, "abcde12x34f" becomes "ABCDE1234F": the "x" arrives at position 7, which
        // needs a digit, so it is skipped.
        if (if (pos > 4 && pos != 9) ch in '0'..'9' else ch in 'A'..'Z') sb.append(ch)
    }
    return sb.toString()
}

/**
 * The category is trimmed and lower-cased before matching, so " Company " gives "Company". An
 * empty value shows "-". An unknown category such as "partnership" comes back trimmed with its
 * first letter capitalised, as "Partnership".
 */
fun panType(c: String): String = when (c.trim().lowercase()) {
    "individual" -> "Individual"; "huf" -> "HUF (Hindu Undivided Family)"; "firm" -> "Firm"
    "company" -> "Company"; "trust" -> "Trust"; "government" -> "Government"
    "aop" -> "AOP"; "boi" -> "BOI"; "local authority" -> "Local Authority"
    "" -> "-"; else -> c.trim().replaceFirstChar { it.uppercase() }
}
