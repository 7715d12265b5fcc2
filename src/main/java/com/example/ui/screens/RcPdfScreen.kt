/*
 * Shows a paid vehicle-record lookup form and a result dialog that offers actions on the returned
 * PDF link. When the screen is first composed, the price is fetched once. Until a price has been
 * parsed, the action button stays disabled. Pressing the button opens a confirmation dialog. Its
 * Confirm hands runLookup to PinGate.ask. runLookup calls the injected lookup and writes
 * resultMessage, resultIsSuccess and pdfUrl. Those values then drive ResultAlert. All state lives
 * in remembered Compose variables, so every change recomposes the form and both dialogs.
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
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
import kotlinx.coroutines.launch
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Response

// "Get Old RC": the lookup is paid from the wallet; on success the returned pdfUrl can be
// downloaded via DownloadManager, copied, shared or opened. RcScreen runs the same form on the
// RC Download price and lookup.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RcPdfScreen(
    navController: NavController,
    title: String = "RC PDF", icon: Int = R.drawable.ic_rc_pdf, tag: String = "Old RC",
    desc: String = "Existing RC in PDF format", color: Long = 0xFF6A2BC4,
    getPrice: suspend () -> Response<ResponseBody> = { NetworkModule.apiService.getRcPdfPrice() },
    lookup: suspend (Map<String, String>) -> Response<ResponseBody> = { NetworkModule.apiService.rcPdfLookup(it) }
) {
    // Because of the field's onValueChange filter, this only ever holds uppercase letters and
    // digits, at most 10 characters.
    var vehicleNumber by remember { mutableStateOf("") }
    // Null means the price request failed, is still pending, or returned no usable price; any of
    // these keeps the button disabled.
    var price by remember { mutableStateOf<Double?>(null) }
    // Set once the price attempt ends, whether it succeeded or not, so RcInfoCards can tell "still
    // loading" from "no price".
    var priceLoaded by remember { mutableStateOf(false) }
    // True from the start of runLookup until its coroutine finishes; it disables the button and is
    // passed to ProcessingOverlay.
    var busy by remember { mutableStateOf(false) }
    var confirmOpen by remember { mutableStateOf(false) }
    var resultMessage by remember { mutableStateOf<String?>(null) }
    var resultIsSuccess by remember { mutableStateOf(false) }
    // Cleared at the start of each lookup, so a link from an earlier result is never offered for a
    // new one.
    var pdfUrl by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Keyed on Unit, so this runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        try {
            val resp = getPrice()
            // An error body is parsed too, so a non-2xx response that still carries data.price
            // sets the price.
            val raw = if (resp.isSuccessful) resp.body()?.string() else resp.errorBody()?.string()
            // A body of {"data":{"price":49}} sets 49.0, and an explicit null price leaves it
            // unset; a null body becomes "", which JSONObject rejects, and the catch below handles
            // that.
            JSONObject(raw ?: "").optJSONObject("data")?.let {
                if (!it.isNull("price")) price = it.optDouble("price")
            }
        } catch (e: Exception) {
            // request or parse failure; price stays unset
        }
        // Placed after the try/catch so it runs on success and on any exception alike.
        priceLoaded = true
    }

    // 49.0 shows as "49" and 49.5 as "49.50"; with no price it is null and callers fall back to
    // "-".
    val priceDisplay = price?.let { if (it % 1.0 == 0.0) "${it.toInt()}" else "%.2f".format(it) }
    // "KA01" is just long enough, but the button is also disabled while price is null or a lookup
    // is running.
    val canGet = vehicleNumber.length >= 4 && price != null && !busy

    // A local function rebuilt on each recomposition; it reads the delegated state, so it uses the
    // current vehicle number at the moment it runs.
    fun runLookup() {
        busy = true; pdfUrl = ""
        scope.launch {
            try {
                val resp = lookup(
                    mapOf("rcNumber" to vehicleNumber.trim())
                )
                val raw = if (resp.isSuccessful) resp.body()?.string() else resp.errorBody()?.string()
                // An unparseable or empty body yields null rather than throwing, which sends the
                // flow to the failure branch with the HTTP-code message.
                val json = try { JSONObject(raw ?: "") } catch (e: Exception) { null }
                val serverMessage = json?.optString("message") ?: ""
                // Success needs both a 2xx status and "success": true, so an HTTP 200 carrying
                // "success": false is treated as a failure.
                val success = resp.isSuccessful && (json?.optBoolean("success", false) == true)
                if (success) {
                    // json is non-null here because success required json?.optBoolean(...) ==
                    // true; a missing pdfUrl gives "".
                    pdfUrl = json.optJSONObject("data")?.optString("pdfUrl") ?: ""
                    resultIsSuccess = true
                    // Only an https link counts as usable; an empty or http URL still reports
                    // success but hides the Download, Copy, Share and Open actions.
                    resultMessage = if (pdfUrl.startsWith("https://")) "RC found."
                        else "RC record found, but the PDF could not be generated yet. Please contact support."
                } else {
                    resultIsSuccess = false
                    // A 500 response with no message field reads "Failed (500)".
                    val msg = serverMessage.ifBlank { "Failed (${resp.code()})" }
                    resultMessage = "$msg\n\nYour money has been refunded."
                }
            } catch (e: Exception) {
                resultIsSuccess = false
                resultMessage = "Network error. Please check History first, then try again."
            }
            // Runs after both branches and the catch, re-enabling the button once a result is set.
            busy = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, color = Color.White) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Color.White)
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
            RcFormHeader(
                icon, title, tag,
                desc, color
            )
            Spacer(Modifier.height(14.dp))
            Text("Vehicle Number", fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            OutlinedTextField(
                value = vehicleNumber,
                onValueChange = { vehicleNumber = it.uppercase().filter { c -> c.isLetterOrDigit() }.take(10) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("e.g. DL01AB1234") },
                leadingIcon = { Icon(Icons.Filled.Edit, null) },
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )
            Spacer(Modifier.height(12.dp))
            // The subtitle joins tag and desc, for example "Old RC • Existing RC in PDF format"
            // with the defaults.
            RcInfoCards(priceLoaded, priceDisplay, "$tag • $desc")
            Spacer(Modifier.height(24.dp))
            // This only opens the confirmation dialog; the lookup starts from its Confirm button.
            Button(
                onClick = { confirmOpen = true },
                enabled = canGet, modifier = Modifier.fillMaxWidth().height(54.dp),
                shape = RoundedCornerShape(26.dp)
            ) { Text(if (busy) "Please wait..." else "Get $title ₹${priceDisplay ?: "-"}") }
        }
    }

    // Given busy, so the overlay tracks the same lookup state that disables the button.
    ProcessingOverlay(busy, "RC", "Downloading")

    if (confirmOpen) {
        // Confirm, Cancel and an outside tap all close the dialog first; Confirm then hands
        // runLookup to PinGate.ask instead of calling it directly.
        AlertDialog(
            onDismissRequest = { confirmOpen = false },
            confirmButton = {
                TextButton(onClick = { confirmOpen = false; PinGate.ask { runLookup() } }) { Text("Confirm") }
            },
            dismissButton = { TextButton(onClick = { confirmOpen = false }) { Text("Cancel") } },
            title = { Text("Confirm payment") },
            text = { Text("₹$priceDisplay will be deducted from your wallet for $vehicleNumber.") }
        )
    }

    // The result dialog stays up while resultMessage is non-null; its onDismiss does nothing, so
    // only Clear closes it.
    resultMessage?.let { msg ->
        ResultAlert(
            if (resultIsSuccess) 0 else 1,
            onDismiss = {},
            title = { Text(if (resultIsSuccess) "Success" else "Failed", fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    Text(msg)
                    // Repeats the https check used when the message was chosen, so the buttons
                    // appear only alongside "RC found.".
                    if (resultIsSuccess && pdfUrl.startsWith("https://")) {
                        Spacer(Modifier.height(12.dp))
                        Button(
                            onClick = {
                                try {
                                    // For "DL01AB1234" this gives "RC_DL01AB1234.pdf"; trim and
                                    // uppercase change nothing, because input is already filtered.
                                    val fileName = "RC_${vehicleNumber.trim().uppercase()}.pdf"
                                    // Building the request or setting the public Downloads
                                    // destination can throw, and any exception falls to the toast
                                    // in the catch.
                                    val request = DownloadManager.Request(Uri.parse(pdfUrl))
                                        .setTitle(fileName)
                                        .setMimeType("application/pdf")
                                        .setNotificationVisibility(
                                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                                        )
                                        .setDestinationInExternalPublicDir(
                                            Environment.DIRECTORY_DOWNLOADS, fileName
                                        )
                                    val dm = context.getSystemService(Context.DOWNLOAD_SERVICE)
                                        as DownloadManager
                                    // The returned download id is not kept, so this screen does
                                    // not track completion; the system notification reports it.
                                    dm.enqueue(request)
                                    longToast(context, "Download started. Check the notification.")
                                } catch (e: Exception) {
                                    longToast(context, "Download failed. Try Open link.")
                                }
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Download PDF") }
                        Spacer(Modifier.height(8.dp))
                        // Both buttons use weight 1f, so they split the row width equally.
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            OutlinedButton(
                                onClick = {
                                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                    cm.setPrimaryClip(ClipData.newPlainText("RC link", pdfUrl))
                                    longToast(context, "Link copied")
                                },
                                modifier = Modifier.weight(1f)
                            ) { Text("Copy link") }
                            OutlinedButton(
                                onClick = {
                                    val share = Intent(Intent.ACTION_SEND).apply {
                                        type = "text/plain"
                                        putExtra(Intent.EXTRA_TEXT, "RC ${vehicleNumber.trim().uppercase()}: $pdfUrl")
                                    }
                                    context.startActivity(Intent.createChooser(share, "Share RC link"))
                                },
                                modifier = Modifier.weight(1f)
                            ) { Text("Share") }
                        }
                    }
                }
            },
            confirmButton = {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // Same condition as the in-body actions, so Open never appears for a failed
                    // result or a non-https link.
                    if (resultIsSuccess && pdfUrl.startsWith("https://")) {
                        TextButton(onClick = {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(pdfUrl)))
                        }) { Text("Open") }
                    }
                    // Clearing the message hides the dialog; pdfUrl keeps its value until the next
                    // lookup resets it.
                    TextButton(onClick = { resultMessage = null }) { Text("Clear") }
                }
            }
        )
    }
}
