/*
 * Lets the user enter a UPI ID, shows a per-check price loaded once from the server, and after
 * consent and a confirmation dialog sends the ID for checking and shows the reply in a result
 * dialog. All state lives in remembered MutableState holders inside UpiScreen. checkUpi receives
 * those holders and writes the outcome into resGood, resTitle and resDetail, which drive the
 * result dialog. The order is: price load, then input and consent, then the confirm dialog, then
 * the lambda given to PinGate.ask, then the network call, then the result dialog, whose button
 * resets the form.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.example.data.remote.NetworkModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UpiScreen(navController: NavController) {
    val scope = rememberCoroutineScope()
    val upiId = remember { mutableStateOf("") }
    val consent = remember { mutableStateOf(false) }
    // A null price means still loading or unavailable, and priceLoaded tells those two apart, so
    // the fee text can show a loading message before the first answer and an unavailable message
    // after a failed one.
    val price = remember { mutableStateOf<String?>(null) }
    val priceLoaded = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val showConfirm = remember { mutableStateOf(false) }
    val resTitle = remember { mutableStateOf<String?>(null) }
    val resDetail = remember { mutableStateOf("") }
    // resGood has three states: true when the check succeeded with a non-blank name, false when it
    // succeeded with a blank name, and null for a server failure or an exception. A non-null
    // resTitle is what opens the result dialog.
    val resGood = remember { mutableStateOf<Boolean?>(null) }

    // The Unit key runs this once each time the screen enters composition. A non-2xx reply,
    // unparsable JSON, a missing data object or price, or a thrown exception all leave price null.
    // priceLoaded is set after the try in every case.
    LaunchedEffect(Unit) {
        try {
            val r = NetworkModule.apiService.getUpiPrice()
            val ob = if (r.isSuccessful) {
                try { r.body()?.string()?.let { org.json.JSONObject(it) } } catch (_: Exception) { null }
            } else null
            val d = ob?.optJSONObject("data")
            val v = d?.opt("price")
            // opt returns the raw JSON value, so a numeric price of 10.0 becomes "10.0" and then
            // "10", while 12.5 stays "12.5". An explicit JSON null counts as no price.
            price.value = if (v == null || v == org.json.JSONObject.NULL) null else v.toString().removeSuffix(".0")
        } catch (e: Exception) { price.value = null }
        priceLoaded.value = true
    }

    // Enabled only with a known price, no running check, a plausible UPI ID and consent given
    val canSubmit = price.value != null && !busy.value && upiId.value.contains("@") && upiId.value.length >= 5 && consent.value

    Scaffold(topBar = { TopAppBar(title = { Text("UPI Verify") }, navigationIcon = { IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } }) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            OutlinedTextField(
                value = upiId.value,
                onValueChange = { upiId.value = it.lowercase().filter { c -> c.isLetterOrDigit() || c in "@.-_" }.take(50) },
                label = { Text("UPI ID (jaise example@upi)") }, modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true)
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.Top) {
                Checkbox(checked = consent.value, onCheckedChange = { consent.value = it })
                Text(
                    "Main apni ya jiski anumati mere paas hai, uski UPI jaankari check karne ke liye de raha hun. Ye number app me save nahi hota.",
                    Modifier.padding(top = 12.dp), style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(12.dp))
            // The text picks one of three messages: loading until priceLoaded is true, then the
            // fee terms when a price exists, otherwise the unavailable message.
            Text(
                if (!priceLoaded.value) "Keemat load ho rahi hai..." else if (price.value != null) "Fees: ₹${price.value} har check. Jawab na aaye ya number galat ho to paisa wapas aa jata hai. Lagatar 3 galat number par 30 minute ke liye rok lag jayegi." else "Ye service abhi uplabdh nahi hai.", style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(24.dp))
            // The button only opens the confirmation dialog, and no money is charged or request
            // sent from here. The label shows "-" when the price is unknown.
            Button(onClick = { showConfirm.value = true }, modifier = Modifier.fillMaxWidth().height(52.dp), enabled = canSubmit) {
                Text(if (busy.value) "Please wait..." else "Check ₹${price.value ?: "-"}")
            }
        }
    }

    if (showConfirm.value) {
        // Confirming closes the dialog first and then hands checkUpi to PinGate.ask as a lambda,
        // so the check runs only if that lambda is invoked. The dialog text masks the ID, so
        // "abcdef@upi" shows as "abc****upi".
        AlertDialog(
            onDismissRequest = { showConfirm.value = false },
            confirmButton = { TextButton(onClick = { showConfirm.value = false; PinGate.ask { checkUpi(scope, busy, upiId, resGood, resTitle, resDetail) } }) { Text("PIN se puri karo") } },
            dismissButton = { TextButton(onClick = { showConfirm.value = false }) { Text("Ruko") } },
            title = { Text("Kya aap sure hain?") },
            text = { Text("${upiId.value.take(3)}****${upiId.value.substringAfter("@", "")} ke liye ₹${price.value} aapke wallet se kat jayenge.") }
        )
    }

    // ResultAlert gets 0 for true, 2 for false and 1 for null from resGood. Its button clears
    // resTitle to close the dialog and also empties the ID and consent, which keeps canSubmit
    // false until both are given again.
    resTitle.value?.let { title ->
        ResultAlert(when (resGood.value) { true -> 0; false -> 2; else -> 1 }, {}, { Text(title, color = when (resGood.value) { true -> Color(0xFF16A34A); false -> Color(0xFFDC2626); else -> MaterialTheme.colorScheme.onSurface }, fontWeight = FontWeight.Bold) }, { Text(resDetail.value) }, { TextButton(onClick = { resTitle.value = null; upiId.value = ""; consent.value = false }) { Text("Theek hai") } })
    }
}

private fun checkUpi(scope: CoroutineScope, busy: MutableState<Boolean>, upiId: MutableState<String>, resGood: MutableState<Boolean?>, resTitle: MutableState<String?>, resDetail: MutableState<String>) {
    // This is set before the launch, so `canSubmit` turns false and the button is disabled at once.
    // The finally block always clears it, even after a network error.
    busy.value = true
    scope.launch {
        try {
            // upiId.value is read inside the coroutine, so it is whatever the field held when the
            // request starts.
            val r = NetworkModule.apiService.upiCheck(mapOf("upiId" to upiId.value))
            // On a non-2xx reply the error body is parsed too, so a server message can still reach
            // the dialog. If neither body is present, the text is empty and JSON parsing yields
            // null.
            val body = (if (r.isSuccessful) r.body() else r.errorBody())?.string() ?: ""
            val json = try { org.json.JSONObject(body) } catch (_: Exception) { null }
            val d = json?.optJSONObject("data")
            // The success branch is chosen only when the JSON has success set to true and a data
            // object. Anything else, including success set to true without data, goes to the
            // failure branch.
            if (json != null && json.optBoolean("success", false) && d != null) {
                resGood.value = d.optString("name").isNotBlank()
                resTitle.value = if (resGood.value == true) "UPI ID sahi hai" else "UPI ID verify nahi hua"
                resDetail.value = "Naam: ${d.optString("name")}\nUPI ID: ${d.optString("vpa")}"
            } else {
                resGood.value = null
                resTitle.value = "Nahi ho paya"
                // When no message is present, for example an HTML error page with code 502, the
                // detail reads "Failed (502)" followed by the refund note.
                resDetail.value = (json?.optString("message") ?: "").ifBlank { "Failed (${r.code()})" } + "\n\nAapka paisa wapas aa gaya hai."
            }
        } catch (e: Exception) { resGood.value = null; resTitle.value = "Nahi ho paya"; resDetail.value = "Network error. Pehle History check karo, phir dobara try karo." } finally { busy.value = false }
    }
}
