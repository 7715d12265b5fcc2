/*
 * Runs a paid vehicle-registration lookup: the user types a vehicle number, sees a price fetched
 * from the server, confirms a wallet deduction, and then gets a result dialog with a PDF link and
 * a readable details list. On entry the price is loaded once; confirming hands a call to lookup to
 * PinGate.ask, and lookup launches the request on the screen's coroutine scope and writes back
 * into the screen's state through callbacks. A non-null result opens the dialog, where advBuild's
 * text is shown and the link can be downloaded, copied, shared or opened. The details PDF is
 * tracked in advLastDetailsUri, which lookup clears before each request and which the dialog
 * buttons fill on demand through makeAdvDetailsPdf.
 */
package com.example.ui.screens

import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.R
import com.example.data.remote.NetworkModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RcAdvScreen(navController: NavController) {
    // Typed vehicle number, already normalised by the field's onValueChange, so later trim() and
    // uppercase() calls normally leave it unchanged.
    var vehicle by remember { mutableStateOf("") }
    // True from the moment lookup starts until its coroutine finishes; it disables the buy button
    // and feeds the processing overlay.
    var busy by remember { mutableStateOf(false) }
    // Message from the last lookup; the result dialog is shown exactly while this is non-null, and
    // pressing OK sets it back to null.
    var result by remember { mutableStateOf<String?>(null) }
    // Whether the last lookup succeeded; together with the pdfUrl prefix check it decides which
    // dialog buttons appear.
    var ok by remember { mutableStateOf(false) }
    // Link returned by the server; lookup resets it to empty before each request so an old link
    // never shows with a new result.
    var pdfUrl by remember { mutableStateOf("") }
    var showConfirm by remember { mutableStateOf(false) }
    // Text produced by advBuild from the returned details; it is shown instead of the plain
    // message only on success.
    var advText by remember { mutableStateOf("") }
    // Raw details object kept so makeAdvDetailsPdf can be called later from the dialog buttons.
    var detJson by remember { mutableStateOf<org.json.JSONObject?>(null) }
    // Price comes from the server.
    var price by remember { mutableStateOf<Double?>(null) }
    // Set once the price request has ended, whether it succeeded or not, so RcInfoCards can tell
    // "still loading" apart from "no price".
    var priceLoaded by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    // Keyed on Unit, so the price request runs once per entry into the composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        try {
            val r = NetworkModule.apiService.getRcAdvPrice()
            // The error body is read too, so a JSON reply sent with an HTTP error status can still
            // supply a price; a missing body becomes an empty string, which the JSONObject
            // constructor rejects and the catch swallows.
            val body = (if (r.isSuccessful) r.body() else r.errorBody())?.string() ?: ""
            val d = org.json.JSONObject(body).optJSONObject("data")
            // Price is only set when "data" exists and "price" is present and not JSON null;
            // otherwise it stays null and the buy button stays disabled.
            if (d != null && !d.isNull("price")) price = d.optDouble("price")
        } catch (e: Exception) {
            // Non-fatal — still allow the screen to work without a price shown.
        }
        // Placed after the try/catch, so it runs on success, on a bad reply and on a network
        // failure alike.
        priceLoaded = true
    }
    // Whole prices drop the decimals and others keep two, e.g. 49.0 gives "49" and 49.5 gives
    // "49.50"; a null price gives a null label.
    val priceLabel = price?.let { if (it % 1.0 == 0.0) it.toInt().toString() else "%.2f".format(it) }
    // Buying needs at least four characters, a known price and no lookup in progress, e.g. "MH1"
    // stays disabled while "MH12" is enabled once the price has loaded.
    val canGet = vehicle.length >= 4 && price != null && !busy

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Outlined.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF0B3FA8),
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White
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
            RcFormHeader(
                R.drawable.ic_rc_advanced,
                "Advance RC",
                "With Mobile Number",
                "RC + registered mobile number",
                0xFFE8590C
            )
            Spacer(Modifier.height(14.dp))
            Text("Vehicle Number", fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            OutlinedTextField(
                value = vehicle,
                onValueChange = { vehicle = it.uppercase().filter { c -> c.isLetterOrDigit() }.take(10) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Enter vehicle number") },
                leadingIcon = { Icon(Icons.Outlined.Edit, contentDescription = null) },
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )
            Spacer(Modifier.height(12.dp))
            RcInfoCards(
                priceReady = priceLoaded,
                price = priceLabel,
                sub = "RC details with registered mobile number"
            )
            Spacer(Modifier.height(24.dp))
            // Only opens the confirmation dialog; no charge or request happens until Confirm is
            // pressed.
            Button(
                onClick = { showConfirm = true },
                modifier = Modifier.fillMaxWidth().height(54.dp),
                enabled = canGet,
                shape = RoundedCornerShape(26.dp)
            ) { Text(if (busy) "Please wait..." else "Get Advanced RC ₹${priceLabel ?: "-"}") }
        }
    }

    // Receives busy, so it follows the lookup's start and end exactly.
    ProcessingOverlay(busy, "RC", "Downloading")

    if (showConfirm) {
        // Confirm closes the dialog and passes the lookup call as the block to PinGate.ask, so the
        // request runs only when that call invokes the block; the callbacks write busy, pdfUrl,
        // advText, detJson, ok and result.
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            title = { Text("Confirm purchase") },
            text = { Text("₹$priceLabel will be deducted from your wallet for $vehicle.\nThis includes the owner's mobile number and address. Check only your own vehicle or one you have permission for.") },
            confirmButton = {
                TextButton(onClick = {
                    showConfirm = false
                    PinGate.ask { lookup(scope, vehicle, { busy = it }, { u -> pdfUrl = u }, { advText = it }, { detJson = it }, { o, m -> ok = o; result = m }) }
                }) { Text("Confirm") }
            },
            dismissButton = { TextButton(onClick = { showConfirm = false }) { Text("Cancel") } }
        )
    }

    result?.let { msg ->
        ResultAlert(
            !ok,
            {},
            title = { Text(if (ok) "Success" else "Failed", fontWeight = FontWeight.Bold) },
            message = {
                Column {
                    // On success the formatted details replace the short message; if advBuild
                    // returned nothing, e.g. because the reply had no details, the message is
                    // shown instead.
                    Text(if (ok && advText.isNotBlank()) advText else msg)
                    if (ok && pdfUrl.startsWith("https://")) {
                        Spacer(Modifier.height(12.dp))
                        // Download: save both the certificate PDF and the
                        // details PDF to the public Downloads folder in one tap.
                        Button(onClick = {
                            try {
                                // The file name comes from the vehicle number, e.g. "MH12AB" saves
                                // as "RC_Advanced_MH12AB.pdf" in the public Downloads folder.
                                val fn = "RC_Advanced_${vehicle.trim().uppercase()}.pdf"
                                val req = DownloadManager.Request(Uri.parse(pdfUrl))
                                    .setTitle(fn)
                                    .setMimeType("application/pdf")
                                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fn)
                                (ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
                                // Short-circuits when a details PDF already exists for this
                                // lookup; otherwise it tries to make one, and an exception counts
                                // as not saved. The RC download has already been queued at this
                                // point, so a details failure only changes the toast.
                                val saved = advLastDetailsUri != null ||
                                    try { makeAdvDetailsPdf(ctx, vehicle.trim().uppercase(), detJson) } catch (e: Exception) { false }
                                longToast(ctx, if (saved) "Both PDFs are being saved to your Downloads folder."
                                    else "RC download started. Details PDF could not be saved.")
                            } catch (e: Exception) {
                                // Reached if building or queuing the download request throws; the
                                // details PDF is then not attempted.
                                longToast(ctx, "Download failed. Try Open link.")
                            }
                        }, modifier = Modifier.fillMaxWidth()) { Text("⬇ Download PDFs") }
                        Spacer(Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // Copies the bare link under the label "RC link".
                            OutlinedButton(onClick = {
                                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                cm.setPrimaryClip(ClipData.newPlainText("RC link", pdfUrl))
                                longToast(ctx, "Link copied")
                            }, modifier = Modifier.weight(1f)) { Text("Copy link") }
                            OutlinedButton(onClick = {
                                val i = Intent(Intent.ACTION_SEND).apply {
                                    type = "text/plain"
                                    putExtra(Intent.EXTRA_TEXT, "RC ${vehicle.trim().uppercase()}: $pdfUrl")
                                }
                                ctx.startActivity(Intent.createChooser(i, "Share RC link"))
                            }, modifier = Modifier.weight(1f)) { Text("Share") }
                        }
                        // Open or share the generated details PDF.
                        Spacer(Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            OutlinedButton(onClick = {
                                try {
                                    // The PDF is made lazily on first use; advLastDetailsUri is
                                    // read again just after, so a value set by that call is picked
                                    // up.
                                    if (advLastDetailsUri == null) makeAdvDetailsPdf(ctx, vehicle.trim().uppercase(), detJson)
                                    val u = advLastDetailsUri
                                    // A null URI after the attempt means no file is available to
                                    // open, so only a toast is shown.
                                    if (u == null) longToast(ctx, "Details PDF is not available on this phone version. Check Downloads.") else {
                                        val i = Intent(Intent.ACTION_VIEW).apply {
                                            setDataAndType(u, "application/pdf")
                                            // Lets the app chosen in the chooser read the content
                                            // URI without holding its own storage permission.
                                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                        }
                                        ctx.startActivity(Intent.createChooser(i, "Open details PDF"))
                                    }
                                } catch (e: Exception) { longToast(ctx, "Could not open the details PDF. Check Downloads.") }
                            }, modifier = Modifier.weight(1f)) { Text("Details PDF") }
                            OutlinedButton(onClick = {
                                try {
                                    // Same lazy creation as the open button, so whichever button
                                    // is tapped first makes the file and the other reuses it.
                                    if (advLastDetailsUri == null) makeAdvDetailsPdf(ctx, vehicle.trim().uppercase(), detJson)
                                    val u = advLastDetailsUri
                                    if (u == null) longToast(ctx, "Details PDF is not available on this phone version. Check Downloads.") else {
                                        // Shares the file itself as an attachment stream, not the
                                        // server link.
                                        val i = Intent(Intent.ACTION_SEND).apply {
                                            type = "application/pdf"
                                            putExtra(Intent.EXTRA_STREAM, u)
                                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                        }
                                        ctx.startActivity(Intent.createChooser(i, "Share details PDF"))
                                    }
                                } catch (e: Exception) { longToast(ctx, "Could not share the details PDF. Check Downloads.") }
                            }, modifier = Modifier.weight(1f)) { Text("Share details") }
                        }
                    }
                }
            },
            confirmButton = {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // Mirrors the check at the top of the message, so "Open link" appears only
                    // beside the download buttons.
                    if (ok && pdfUrl.startsWith("https://")) {
                        TextButton(onClick = { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(pdfUrl))) }) {
                            Text("Open link")
                        }
                    }
                    // Clearing result closes the dialog; the other result state stays until the
                    // next lookup replaces it.
                    TextButton(onClick = { result = null }) { Text("OK") }
                }
            }
        )
    }
}

// Looks up the RC and hands back the PDF link, the formatted details text and
// the raw details JSON, then the success flag and the message to show.
private fun lookup(scope: CoroutineScope, vehicle: String, setBusy: (Boolean) -> Unit, setUrl: (String) -> Unit, setText: (String) -> Unit, setDet: (org.json.JSONObject?) -> Unit, setResult: (Boolean, String?) -> Unit) {
    // Busy is raised and the old link cleared before the coroutine starts, so the button locks at
    // once and a stale link cannot be shown.
    setBusy(true); setUrl("")
    advLastDetailsUri = null // new purchase → old details PDF no longer applies
    scope.launch {
        try {
            val res = NetworkModule.apiService.rcAdvLookup(mapOf("rcNumber" to vehicle.trim()))
            // Reads the error body as well, so the server's JSON message can be shown when the
            // HTTP status is an error.
            val raw = (if (res.isSuccessful) res.body() else res.errorBody())?.string() ?: ""
            // An unparseable reply gives null here, which leads to the failure branch with the
            // HTTP code as the message.
            val json = try { org.json.JSONObject(raw) } catch (e: Exception) { null }
            // On failure the server's message is shown instead of a generic code.
            val msg = json?.optString("message").orEmpty()
            // Success needs both an HTTP success and "success": true in the body; a missing flag
            // counts as false.
            if (res.isSuccessful && json?.optBoolean("success", false) == true) {
                val data = json.optJSONObject("data")
                // A missing "pdfUrl" becomes an empty string, which the dialog treats as having no
                // link.
                setUrl(data?.optString("pdfUrl").orEmpty())
                setText(advBuild(data?.optJSONObject("details")))
                setDet(data?.optJSONObject("details"))
                // The result is still marked successful when the link is missing or not https, but
                // the message tells the user the PDF is not ready.
                setResult(true, if (data?.optString("pdfUrl").orEmpty().startsWith("https://")) "RC found." else "RC record found, but the PDF could not be generated yet. Please contact support.")
            } else {
                // Uses the server message when present, else the HTTP status, e.g. "Failed (500)",
                // and appends the refund notice to both.
                setResult(false, (msg.ifBlank { "Failed (${res.code()})" }) + "\n\nYour money has been refunded.")
            }
        } catch (e: Exception) {
            // Covers thrown errors such as network failures or exceptions from the callbacks,
            // reported with a fixed message.
            setResult(false, "Network error. Please check History first, then try again.")
        }
        // Runs after the success branch, the failure branch and the catch, so busy is always
        // lowered once the coroutine reaches this point.
        setBusy(false)
    }
}

// Builds a clean "label: value" list from the RC `details`.
// Blank fields are skipped.
fun advBuild(d: org.json.JSONObject?): String {
    // An empty string makes the dialog fall back to the plain message.
    if (d == null) return ""
    val sb = StringBuilder()
    // Each kept field becomes one "label: value" line ending in a newline; blank values add
    // nothing.
    fun add(label: String, value: String) { if (value.isNotBlank()) sb.append(label).append(": ").append(value).append("\n") }
    // Reads a key as text with surrounding spaces trimmed; a missing or null key gives an empty
    // string, so its line is skipped.
    fun g(k: String) = optTrimmed(d, k)
    // With rcNumber "MH12AB" and rcStatus "ACTIVE" this gives "Gaadi: MH12AB (ACTIVE)"; with no
    // status only the number is shown.
    add("Gaadi", g("rcNumber") + if (g("rcStatus").isBlank()) "" else " (" + g("rcStatus") + ")")
    add("Malik", g("ownerName"))
    add("Father", g("fatherName"))
    add("Mobile", g("mobile"))
    add("Address", g("presentAddress"))
    // Joins only the non-blank parts, e.g. maker "HONDA" with no model gives "HONDA", and both
    // blank drops the line.
    add("Gaadi type", listOf(g("maker"), g("model")).filter { it.isNotBlank() }.joinToString(" "))
    add("Fuel / Color", listOf(g("fuel"), g("color")).filter { it.isNotBlank() }.joinToString(" / "))
    add("Registration", g("regDate"))
    add("Fitness tak", g("fitUpTo"))
    add("Insurance", listOf(g("insuranceCompany"), g("insuranceUpto")).filter { it.isNotBlank() }.joinToString(" - "))
    add("Tax tak", g("taxUpto"))
    add("PUC tak", g("puccUpto"))
    add("Finance", g("financer"))
    add("Chassis", g("chassis"))
    add("Engine", g("engine"))
    // Trimming removes the last line's trailing newline; with no fields kept the result is an
    // empty string.
    return sb.toString().trim()
}
