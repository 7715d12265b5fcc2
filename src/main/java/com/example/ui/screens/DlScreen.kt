/*
 * Shows a form that takes a driving licence number and a date of birth, displays a price fetched
 * from the server, and runs a paid lookup that returns a PDF link. The price loads once when the
 * screen first appears, and the submit button stays disabled until it arrives. The button opens a
 * confirm dialog, which passes lookup to PinGate.ask. lookup fills result, ok and pdfUrl. While
 * result is non-null, a dialog shows the outcome, and on success it offers ways to download, open,
 * copy or share the link.
 */
package com.example.ui.screens

import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.filled.AccountBox
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.example.R
import com.example.data.remote.NetworkModule
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun DlScreen(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var dlNumber by remember { mutableStateOf("") }
    var dob by remember { mutableStateOf("") }
    // null means the price is still loading or could not be fetched; either way canSubmit stays
    // false.
    var price by remember { mutableStateOf<String?>(null) }
    // Separates "still loading" from "failed" for DlFeeCards, since price is null in both cases.
    var priceLoaded by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var showConfirm by remember { mutableStateOf(false) }
    // A non-null value shows the result dialog; pressing OK sets it back to null.
    var result by remember { mutableStateOf<String?>(null) }
    var ok by remember { mutableStateOf(false) }
    // Holds an https URL only when ok is true; lookup assigns both of them together.
    var pdfUrl by remember { mutableStateOf("") }

    // Load the price; the submit button stays disabled until it is known.
    LaunchedEffect(Unit) {
        // Any failure gives a null price: a non-2xx response, an unparseable body, a missing
        // data.price, or a JSON null.
        price = try {
            val res = NetworkModule.apiService.getDlPrice()
            if (res.isSuccessful) {
                // A null body becomes an empty string; JSONObject then throws, and the outer catch
                // turns that into a null price.
                val r = JSONObject(res.body()?.string() ?: "")
                val p = r.optJSONObject("data")?.opt("price")
                // A price of 50.0 shows as "50", while 49.5 stays "49.5".
                if (p == null || p == JSONObject.NULL) null else p.toString().removeSuffix(".0")
            } else null
        } catch (e: Exception) { null }
        // Set on both success and failure, so the fee display never stays in its loading state.
        priceLoaded = true
    }

    // busy is set before the coroutine starts, so the button disables and the overlay appears at
    // once, even before the request is sent.
    fun lookup() {
        busy = true
        scope.launch {
            try {
                val res = NetworkModule.apiService.dlLookup(
                    mapOf("dlNumber" to dlNumber.trim(), "dob" to dob)
                )
                // Error bodies are read too, so a server message on a non-2xx response is still
                // shown to the user.
                val body = if (res.isSuccessful) res.body()?.string() else res.errorBody()?.string()
                // If the body cannot be parsed, json is null, ok becomes false and msg is blank,
                // so the text falls back to something like "Failed (500)".
                val json = try { JSONObject(body ?: "") } catch (e: Exception) { null }
                val msg = json?.optString("message") ?: ""
                val url = json?.optJSONObject("data")?.optString("pdfUrl") ?: ""
                // Both conditions are required: a response with success=true but no https pdfUrl
                // is treated as a failure and gets the refund wording.
                ok = json?.optBoolean("success") == true && url.startsWith("https://")
                pdfUrl = if (ok) url else ""
                result = if (ok) "Driving Licence found." else {
                    (msg.ifBlank { "Failed (${res.code()})" }) + "\n\nYour money has been refunded."
                }
            } catch (e: Exception) {
                // pdfUrl is cleared so a link from an earlier successful lookup cannot reappear
                // after a network error.
                ok = false; pdfUrl = ""
                result = "Network error. Please check History first, then try again."
            } finally {
                // Runs on every exit path, which re-enables the button and hides the overlay.
                busy = false
            }
        }
    }

    // Requires a known price, no request in flight, at least 13 DL characters, and a complete
    // dd/mm/yyyy date whose year is 1900 or later. For example, "01/02/1899" fails, and so does a
    // year that will not parse, because it falls back to 0.
    val canSubmit = price != null && !busy &&
        dlNumber.length >= 13 && dob.length == 10 && (dob.takeLast(4).toIntOrNull() ?: 0) >= 1900

    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Filled.ArrowBack, "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF0B3FA8),
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White
                )
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState())
        ) {
            IdFormHeader(R.drawable.ic_dl, "Driving Licence", "DL Details & Verification")
            Spacer(modifier = Modifier.height(14.dp))

            // Input is uppercased, stripped to letters and digits, and capped at 15 characters.
            // Any edit that breaks the pattern of two letters followed by digits is dropped, so
            // the field keeps its old value. For example, "mh12" is accepted as "MH12", but "M1"
            // is rejected.
            OutlinedTextField(
                value = dlNumber,
                onValueChange = { v ->
                    val cleaned = v.uppercase().filter { it.isLetterOrDigit() }.take(15)
                    // First 2 letters, then digits only
                    val isFormat =
                        cleaned.take(2).all { it.isLetter() } &&
                        cleaned.drop(2).all { it.isDigit() }
                    if (isFormat) dlNumber = cleaned
                },
                placeholder = { Text("DL Number") },
                leadingIcon = { Icon(Icons.Filled.AccountBox, contentDescription = null) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp)
            )

            Spacer(modifier = Modifier.height(12.dp))

            // Format dd/mm/yyyy, typed as digits (auto slashes)
            OutlinedTextField(
                value = TextFieldValue(dob, TextRange(dob.length)),
                onValueChange = { tfv ->
                    val digits = tfv.text.filter { it.isDigit() }.take(8)
                    val d = digits.take(2)
                    val m = digits.drop(2).take(2)
                    val plausible =
                        ((d.length < 2) || (d.toInt() in 1..31)) &&
                        (!(d.length == 1 && d[0] > '3')) &&
                        ((m.length < 2) || (m.toInt() in 1..12)) &&
                        (!(m.length == 1 && m[0] > '1'))
                    if (plausible) {
                        // Only plausible partial dates get this far. A first day digit above 3 and
                        // a first month digit above 1 are rejected, as are a day outside 1..31 and
                        // a month outside 1..12; those keystrokes leave dob unchanged.
                        val sb = StringBuilder()
                        // A slash goes in before the third and fifth digits, so "01021990" becomes
                        // "01/02/1990".
                        digits.forEachIndexed { i, c ->
                            if (i == 2 || i == 4) sb.append('/')
                            sb.append(c)
                        }
                        var formatted = sb.toString()
                        // A trailing slash is added only when the text grew, so typing "01" shows
                        // "01/". When backspacing over "01/", the text shrinks, no slash is
                        // re-added, and the result is "01", which lets the user delete past it.
                        if (tfv.text.length > dob.length &&
                            (digits.length == 2 || digits.length == 4)) formatted += "/"
                        // The field's TextFieldValue puts the cursor at the end of dob, so the
                        // cursor stays after the text each time it is reformatted.
                        dob = formatted
                    }
                },
                placeholder = { Text("dd/mm/yyyy") },
                leadingIcon = { Icon(Icons.Filled.DateRange, contentDescription = null) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )

            Spacer(modifier = Modifier.height(12.dp))
            DlFeeCards(priceLoaded, price)
            Spacer(modifier = Modifier.height(24.dp))

            Button(
                onClick = { showConfirm = true },
                modifier = Modifier.fillMaxWidth().height(54.dp),
                enabled = canSubmit,
                shape = RoundedCornerShape(26.dp)
            ) {
                // Shows "-" in place of the amount while the price is unknown.
                Text(if (busy) "Please wait..." else "Get DL ₹${price ?: "-"}")
            }
        }
    }

    // Driven only by busy, which lookup sets before the request and clears in its finally block.
    ProcessingOverlay(busy, "DL", "Downloading")

    // This dialog opens only from the enabled button, so price is non-null when it is shown.
    if (showConfirm) {
        // Confirming closes the dialog first, then hands lookup to PinGate.ask as a callback, so
        // no request starts here directly.
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            title = { Text("Confirm") },
            text = { Text("$dlNumber: ₹$price will be deducted from your wallet.") },
            confirmButton = {
                TextButton(onClick = {
                    showConfirm = false
                    PinGate.ask { lookup() }
                }) { Text("Confirm") }
            },
            dismissButton = { TextButton(onClick = { showConfirm = false }) { Text("Cancel") } }
        )
    }

    result?.let { msg ->
        ResultAlert(
            !ok,
            { },
            { Text(if (ok) "Success" else "Failed", fontWeight = FontWeight.Bold) },
            {
                Column {
                    Text(msg)
                    // The https check repeats the one in lookup, so the actions appear only for a
                    // link that passed it.
                    if (ok && pdfUrl.startsWith("https://")) {
                        Spacer(modifier = Modifier.height(12.dp))
                        // Download via DownloadManager into Downloads/
                        Button(onClick = {
                            try {
                                // The file name uses the trimmed DL number, for example
                                // DL_MH0120110012345.pdf.
                                val name = "DL_${dlNumber.trim()}.pdf"
                                // The PDF is saved to the public Downloads folder with a
                                // notification on completion; any exception while building or
                                // enqueuing the request shows a toast pointing to Open link.
                                val req = DownloadManager.Request(android.net.Uri.parse(pdfUrl))
                                    .setTitle(name)
                                    .setMimeType("application/pdf")
                                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
                                (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
                                longToast(context, "Download started. Check the notification.")
                            } catch (e: Exception) {
                                longToast(context, "Download failed. Try Open link.")
                            }
                        }, modifier = Modifier.fillMaxWidth()) { Text("Download PDF") }
                        Spacer(modifier = Modifier.height(8.dp))
                        // Hands the URL to whichever app handles ACTION_VIEW for it.
                        OutlinedButton(onClick = {
                            context.startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(pdfUrl)))
                        }, modifier = Modifier.fillMaxWidth()) { Text("Open link") }
                        Spacer(modifier = Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // Puts the link on the clipboard under the label "DL link".
                            OutlinedButton(onClick = {
                                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                cm.setPrimaryClip(ClipData.newPlainText("DL link", pdfUrl))
                                longToast(context, "Link copied")
                            }, modifier = Modifier.weight(1f)) { Text("Copy") }
                            // Shares the DL number and link as plain text through the system
                            // chooser.
                            OutlinedButton(onClick = {
                                val i = Intent(Intent.ACTION_SEND).apply {
                                    type = "text/plain"
                                    putExtra(Intent.EXTRA_TEXT, "DL ${dlNumber.trim()}: $pdfUrl")
                                }
                                context.startActivity(Intent.createChooser(i, "Share DL link"))
                            }, modifier = Modifier.weight(1f)) { Text("Share") }
                        }
                    }
                }
            },
            { TextButton(onClick = { result = null }) { Text("OK") } }
        )
    }
}
