/*
 * Builds a Compose screen that sells a paid Lite RC lookup for a vehicle number. On first
 * composition it fetches the price from NetworkModule.apiService. The buy button stays disabled
 * until that price parses and the number has at least four characters. Tapping the button opens a
 * confirm dialog, which hands runLookup to PinGate.ask; runLookup posts the number and, on
 * success, stores the PDF link, an advBuild summary and the raw details JSON. Setting resultMsg
 * opens the result dialog, whose buttons download, copy, share or open the link, or save a local
 * PDF when no https link came back.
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
import androidx.compose.material.icons.filled.Search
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.R
import com.example.data.remote.NetworkModule
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Locale

@Composable
fun RcLiteScreen(navController: NavController) {
    // Holds the filtered vehicle number; it is sent trimmed and reused in the dialog text, the
    // file name and the share text.
    var vehicle by remember { mutableStateOf("") }
    // Disables the buy button, swaps its label and drives ProcessingOverlay; runLookup sets it
    // before launching and clears it at the end of the coroutine on every path.
    var busy by remember { mutableStateOf(false) }
    var pdfUrl by remember { mutableStateOf("") }
    var advText by remember { mutableStateOf("") }
    // Stays null when the price request fails or the body has no non-null data.price, which keeps
    // the buy button disabled.
    var price by remember { mutableStateOf<Double?>(null) }
    // Turns true after the price attempt whether it worked or not, so RcInfoCards gets both the
    // loaded flag and a possibly null price text.
    var priceLoaded by remember { mutableStateOf(false) }
    // A non-null value opens the result dialog; its OK button sets it back to null.
    var resultMsg by remember { mutableStateOf<String?>(null) }
    var ok by remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf(false) }
    // The details object kept as a JSON string, so the Save PDF button can pass it to
    // makeVehiclePdf.
    var detJson by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    // Keyed on Unit, so the price is fetched once per entry into composition; the error body is
    // parsed as well in case the server sends JSON with a failing status.
    LaunchedEffect(Unit) {
        try {
            val t = NetworkModule.apiService.getRcLitePrice()
            try {
                val raw = (if (t.isSuccessful) t.body()?.string() else t.errorBody()?.string()) ?: ""
                val d = (JSONObject(raw)).optJSONObject("data")
                // The isNull check keeps a JSON null from reaching optDouble, which would turn it
                // into NaN instead of leaving price null.
                if (d != null && !d.isNull("price")) price = d.optDouble("price")
            } catch (_: Exception) {}
        } catch (_: Exception) {}
        // Sits outside both try blocks, so the loaded flag is set even when the request or the
        // parse throws.
        priceLoaded = true
    }

    // Whole prices drop the decimals and others keep two places: 49.0 gives "49", while 49.5 gives
    // "49.50".
    val priceTxt = price?.let { if (it % 1.0 == 0.0) it.toInt().toString() else String.format("%.2f", it) }

    // Clears pdfUrl before launching, so a link from an earlier lookup is not shown while this one
    // runs.
    fun runLookup() {
        busy = true
        pdfUrl = ""
        scope.launch {
            try {
                val resp = NetworkModule.apiService.rcLiteLookup(mapOf("rcNumber" to vehicle.trim()))
                val rawText = (if (resp.isSuccessful) resp.body()?.string() else resp.errorBody()?.string()) ?: ""
                var json: JSONObject? = null
                // A body that is not valid JSON leaves json null, which sends the flow to the
                // failure branch with the HTTP code.
                try { json = JSONObject(rawText) } catch (_: Exception) {}
                try {
                    val msg = json?.optString("message") ?: ""
                    // Success needs both an HTTP success status and "success": true in the body. A
                    // 200 with success false is treated as a failure.
                    if (resp.isSuccessful && json != null && json.optBoolean("success", false)) {
                        pdfUrl = json.optJSONObject("data")?.optString("pdfUrl").orEmpty()
                        advText = advBuild(json.optJSONObject("data")?.optJSONObject("details"))
                        detJson = ((json.optJSONObject("data")?.optJSONObject("details"))?.toString() ?: "")
                        ok = true
                        // A success without an https link still sets ok, so the dialog shows the
                        // details and offers Save PDF instead of the link buttons.
                        resultMsg = if (pdfUrl.startsWith("https://"))
                            "RC found."
                        else
                            "RC record found, but the PDF could not be generated yet. Please contact support."
                    } else {
                        ok = false
                        // A server message is used as it is. Without one, an HTTP 500 gives
                        // "Failed (500)". Either way the refund note is appended.
                        resultMsg = (if (msg.isBlank()) "Failed (${resp.code()})" else msg) + "\n\nYour money has been refunded."
                    }
                } catch (e: Exception) {
                    ok = false
                    resultMsg = "Network error. Please check History first, then try again."
                }
            } catch (e: Exception) {
                ok = false
                resultMsg = "Network error. Please check History first, then try again."
            }
            // Reached after the success branch and after either catch, because both catch blocks
            // take any Exception.
            busy = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Lite RC") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Text("<")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF0B3FA8),
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White
                )
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState())
        ) {
            RcFormHeader(
                R.drawable.ic_rc_lite,
                "Lite RC",
                "Virtual RC",
                "Quick RC view (limited details)",
                0xFF1E8E3EL
            )
            Spacer(modifier = Modifier.height(14.dp))

            Text("Vehicle Number", fontWeight = FontWeight.Bold, fontSize = 15.sp)
            Spacer(modifier = Modifier.height(6.dp))
            OutlinedTextField(
                value = vehicle,
                // Keep only letters and digits, upper-cased and at most 10 characters
                onValueChange = {
                    vehicle = it.uppercase(Locale.ROOT).filter { c -> c.isLetterOrDigit() }.take(10)
                        .uppercase(Locale.ROOT).filter { c -> c.isLetterOrDigit() }.take(10)
                        .uppercase(Locale.ROOT).filter { c -> c.isLetterOrDigit() }.take(20)
                },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Enter vehicle number") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )
            Spacer(modifier = Modifier.height(12.dp))
            RcInfoCards(priceLoaded, priceTxt, "Virtual RC • Quick view with limited details")
            Spacer(modifier = Modifier.height(24.dp))
            // Opens the confirm dialog rather than charging right away. It is enabled only with at
            // least four characters, a parsed price and no lookup in progress.
            Button(
                onClick = { confirm = true },
                modifier = Modifier.fillMaxWidth().height(54.dp),
                enabled = vehicle.length >= 4 && price != null && !busy,
                shape = RoundedCornerShape(26.dp)
            ) {
                Text(if (busy) "Please wait..." else "Get Lite RC ₹${priceTxt ?: "-"}")
            }
        }
    }

    // Placed after the Scaffold so it draws above the form while busy is true.
    ProcessingOverlay(busy, "RC", "Downloading")

    // The confirm button closes this dialog before handing runLookup to PinGate.ask, so the lookup
    // is started from that callback and not from here.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = { Text("Confirm") },
            text = { Text("₹${priceTxt} will be deducted from your wallet for ${vehicle}.\nThis includes the owner's mobile number and address. Check only your own vehicle or one you have permission for.") },
            confirmButton = {
                TextButton(onClick = {
                    confirm = false
                    PinGate.ask { runLookup() }
                }) { Text("Confirm") }
            },
            dismissButton = {
                TextButton(onClick = { confirm = false }) { Text("Cancel") }
            }
        )
    }

    // Copied to a local val so the null check smart-casts; the delegated state property cannot be
    // smart-cast.
    val msg = resultMsg
    if (msg != null) {
        ResultAlert(
            !ok,
            {},
            { Text(if (ok) "Success" else "Failed", fontWeight = FontWeight.Bold) },
            {
                Column {
                    // On success the advBuild summary replaces the short message when it has text;
                    // failures always show msg.
                    Text(if (ok && advText.isNotBlank()) advText else msg)
                    if (ok && pdfUrl.startsWith("https://")) {
                        Spacer(modifier = Modifier.height(12.dp))
                        Button(
                            onClick = {
                                try {
                                    // The file name uses the upper-cased number, for example
                                    // "RC_Lite_AB12CD3456.pdf", and serves as both the
                                    // notification title and the file name.
                                    val name = "RC_Lite_${vehicle.trim().uppercase(Locale.ROOT)}.pdf"
                                    val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                                    val req = DownloadManager.Request(Uri.parse(pdfUrl))
                                        .setTitle(name)
                                        .setMimeType("application/pdf")
                                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
                                    dm.enqueue(req)
                                    longToast(ctx, "Download started. Check the notification.")
                                } catch (e: Exception) {
                                    // Any exception from building or enqueuing the request ends in
                                    // a toast pointing to Open link instead of a crash.
                                    longToast(ctx, "Download failed. Try Open link.")
                                }
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Download PDF") }
                        Spacer(modifier = Modifier.height(8.dp))
                        // Both buttons take weight 1f, so they split the row evenly.
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            OutlinedButton(
                                onClick = {
                                    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                    cm.setPrimaryClip(ClipData.newPlainText("RC link", pdfUrl))
                                    longToast(ctx, "Link copied")
                                },
                                modifier = Modifier.weight(1f)
                            ) { Text("Copy link") }
                            OutlinedButton(
                                onClick = {
                                    val s = Intent(Intent.ACTION_SEND)
                                    s.type = "text/plain"
                                    s.putExtra(Intent.EXTRA_TEXT, "RC ${vehicle.trim().uppercase(Locale.ROOT)}: $pdfUrl")
                                    ctx.startActivity(Intent.createChooser(s, "Share RC link"))
                                },
                                modifier = Modifier.weight(1f)
                            ) { Text("Share") }
                        }
                    }
                }
            },
            {
                Row {
                    if (ok && pdfUrl.startsWith("https://")) {
                        TextButton(onClick = {
                            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(pdfUrl)))
                        }) { Text("Open link") }
                    }
                    // Only clears resultMsg; ok, pdfUrl, advText and detJson keep their values
                    // until the next lookup changes them.
                    TextButton(onClick = { resultMsg = null }) { Text("OK") }
                }
            },
            {
                // Without a hosted PDF, offer a locally generated one from the returned details
                if (ok && advText.isNotBlank() && !pdfUrl.startsWith("https://")) {
                    // Builds the file from the saved details JSON and the current vehicle text
                    // rather than from a hosted link.
                    TextButton(onClick = { makeVehiclePdf(ctx, vehicle, detJson) }) { Text("Save PDF") }
                }
            }
        )
    }
}
