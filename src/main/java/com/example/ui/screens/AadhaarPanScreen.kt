/*
 * Checks whether a 12-digit Aadhaar number is linked to a PAN, for a fee that it reads from the
 * server. On first composition a LaunchedEffect fetches the price. The Check button is enabled
 * only once a price is known, all 12 digits are entered and consent is ticked. Pressing it opens a
 * confirmation dialog whose Confirm hands check to PinGate.ask. check posts the number and turns
 * the JSON reply into a title, a detail text and a three-way outcome. A non-null resTitle shows
 * the result dialog, and its OK button clears the title, the number and the consent box.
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
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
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

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AadhaarPanScreen(navController: NavController) {
    val scope = rememberCoroutineScope()
    var aadhaar by remember { mutableStateOf("") }
    var consented by remember { mutableStateOf(false) }
    // Price as display text; it stays null when the fetch fails or the server sends no price,
    // which keeps submission disabled.
    var price by remember { mutableStateOf<String?>(null) }
    // Set to true once the price fetch ends, whether or not it succeeded.
    var loaded by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf(false) }
    var resTitle by remember { mutableStateOf<String?>(null) }
    var resDetail by remember { mutableStateOf("") }
    // Three-way outcome: true means linked, false means not linked, and null means failure. It
    // picks both the title colour and the first value passed to ResultAlert.
    var resGood by remember { mutableStateOf<Boolean?>(null) }

    // Keyed on Unit, so the fetch runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        try {
            val r = NetworkModule.apiService.getApPrice()
            val raw = if (r.isSuccessful) r.body()?.string() else null
            val d = raw?.let { JSONObject(it).optJSONObject("data") }
            val p = d?.opt("price")
            // A numeric price of 199.0 prints as "199.0" and becomes "199", while 199.5 stays
            // "199.5". An explicit JSON null is treated like a missing price.
            price = if (p == null || p == JSONObject.NULL) null else p.toString().removeSuffix(".0")
        } catch (e: Exception) { price = null }
        // Placed after the try/catch, so the fee area leaves its loading state even when the
        // request threw.
        loaded = true
    }

    // Runs the request on the screen's coroutine scope. busy is set before the launch, so the
    // button label and the overlay change at once.
    fun check() {
        busy = true
        scope.launch {
            try {
                val r = NetworkModule.apiService.apCheck(mapOf("aadhaarNumber" to aadhaar))
                // The error body is read too, so a server message sent with a non-2xx reply can
                // still reach the user.
                val raw = if (r.isSuccessful) r.body()?.string() else r.errorBody()?.string()
                // An empty or non-JSON body gives a null j, which falls through to the failure
                // branch.
                val j = try { JSONObject(raw ?: "") } catch (e: Exception) { null }
                val d = j?.optJSONObject("data")
                // A linked or not-linked outcome needs both success true and a data object;
                // anything else counts as a failure.
                if (j?.optBoolean("success", false) == true && d != null) {
                    val linked = d.optBoolean("linked", false)
                    resGood = linked
                    resTitle = if (linked) "PAN is linked" else "PAN is not linked"
                    resDetail = "PAN: ${d.optString("maskedPan")}\n${d.optString("reason")}"
                } else {
                    resGood = null; resTitle = "Failed"
                    // Shows the server message, or, when it is blank, the HTTP code, for example
                    // "Failed (500)".
                    resDetail = (j?.optString("message").orEmpty().ifBlank { "Failed (${r.code()})" }) + "\n\nYour money has been refunded."
                }
            } catch (e: Exception) {
                // Any exception thrown while requesting or parsing lands here; the finally then
                // clears busy on every path.
                resGood = null; resTitle = "Failed"
                resDetail = "Network error. Please check History first, then try again."
            } finally { busy = false }
        }
    }

    // For example, "1234 5678 901" holds only 11 digits after filtering, so the button stays
    // disabled.
    val canSubmit = price != null && !busy && aadhaar.length == 12 && consented

    Scaffold(topBar = {
        TopAppBar(title = { Text("Link Aadhaar with PAN") },
            navigationIcon = { IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.Default.ArrowBack, null) } },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF0B3FA8), navigationIconContentColor = Color.White, titleContentColor = Color.White))
    }) { p ->
        Column(Modifier.fillMaxSize().padding(p).padding(16.dp).verticalScroll(rememberScrollState())) {
            IdFormHeader(R.drawable.ic_aadhaar_pan, "Aadhaar-PAN Link Check", "Aadhaar & PAN Linking Status")

            Spacer(Modifier.height(14.dp))
            // Non-digits are dropped and the text is then cut to 12 characters, so pasting
            // "1234-5678-9012-34" stores "123456789012".
            OutlinedTextField(value = aadhaar, onValueChange = { aadhaar = it.filter { c -> c.isDigit() }.take(12) }, modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("12-digit Aadhaar number") }, leadingIcon = { Icon(Icons.Filled.Fingerprint, null) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true,
                shape = RoundedCornerShape(12.dp))
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.Top) {
                Checkbox(checked = consented, onCheckedChange = { consented = it })
                Text("I am providing my own, or an authorized person's, Aadhaar details for checking. This number is not saved in the app.", Modifier.padding(top = 12.dp), style = MaterialTheme.typography.bodySmall)
            }

            Spacer(Modifier.height(12.dp))
            IdFeeCards(loaded, price)

            Spacer(Modifier.height(24.dp))
            // The button only opens the confirmation dialog; the request is not sent from here.
            Button(onClick = { confirm = true }, modifier = Modifier.fillMaxWidth().height(54.dp), enabled = canSubmit,
                shape = RoundedCornerShape(26.dp)) { Text(if (busy) "Please wait..." else "Check ₹${price ?: "-"}") }
        }
    }

    ProcessingOverlay(busy, "Aadhaar-PAN link", "Checking")

    // The dialog shows only the last four digits. Confirm closes it first and passes check to
    // PinGate.ask instead of calling it directly.
    if (confirm) AlertDialog(onDismissRequest = { confirm = false },
        confirmButton = { TextButton(onClick = { confirm = false; PinGate.ask { check() } }) { Text("Confirm") } },
        dismissButton = { TextButton(onClick = { confirm = false }) { Text("Cancel") } },
        title = { Text("Confirm") },
        text = { Text("XXXX XXXX ${aadhaar.takeLast(4)}: ₹$price will be deducted from your wallet.") })

    // The result dialog shows whenever check has set a title, and it stays until OK resets
    // resTitle to null.
    resTitle?.let { title ->
        ResultAlert(
            when (resGood) { true -> 0; false -> 2; else -> 1 },
            {},
            { Text(title, color = when (resGood) { true -> Color(0xFF16A34A); false -> Color(0xFFDC2626); null -> MaterialTheme.colorScheme.onSurface }, fontWeight = FontWeight.Bold) },
            { Text(resDetail) },
            { TextButton(onClick = { resTitle = null; aadhaar = ""; consented = false }) { Text("OK") } },
            {
                // Share and PDF are offered only for a definite linked or not-linked result, never
                // for a failure.
                if (resGood != null) {
                    // The context is read here in composable scope because the onClick lambdas
                    // below are not composable.
                    val ctx = LocalContext.current
                    Row {
                        TextButton(onClick = { shareResultText(ctx, title, resDetail) }) { Text("Share") }
                        TextButton(onClick = { saveResultPdf(ctx, title, resDetail) }) { Text("PDF") }
                    }
                }
            }
        )
    }
}
