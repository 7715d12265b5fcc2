/*
 * Runs a paid voter ID check. The price is loaded once when the screen opens. A 10-character ID is
 * filtered as it is typed and must be paired with a consent tick. Pressing Check goes through a
 * confirmation dialog and a PIN prompt before verify calls the check endpoint. Remembered Compose
 * state is shared between the coroutines and the UI: busy drives the overlay and disables the
 * button, and resultTitle, resultDetail and resultOk open the result dialog. Pressing OK sets
 * resultTitle back to null, which closes the dialog and clears the form.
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
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun VoterScreen(navController: NavController) {
    val scope = rememberCoroutineScope(); var voterId by remember { mutableStateOf("") }; var consent by remember { mutableStateOf(false) }
    var price by remember { mutableStateOf<String?>(null) }; var priceLoaded by remember { mutableStateOf(false) }; var busy by remember { mutableStateOf(false) }
    var showConfirm by remember { mutableStateOf(false) }; var resultTitle by remember { mutableStateOf<String?>(null) }; var resultDetail by remember { mutableStateOf("") }; var resultOk by remember { mutableStateOf<Boolean?>(null) }
    // verify reads the success body or the error body, so the server's JSON message can be shown
    // for failed HTTP codes too. A missing body becomes an empty string.
    fun verify() { busy = true; scope.launch { try { val r = NetworkModule.apiService.voterCheck(mapOf("voterNumber" to voterId)); val raw = (if (r.isSuccessful) r.body()?.string() else r.errorBody()?.string()) ?: ""
        var title = "Failed"; var detail = ""
        // A reply that is not JSON gives null here instead of throwing, so it falls into the
        // failure branch, which reports the HTTP code, for example "Failed (500)".
        val j = try { JSONObject(raw) } catch (_: Exception) { null }; val d = j?.optJSONObject("data")
        // Counts as answered only when success is true and a data object is present. The ID is
        // valid only if name is non-blank, otherwise resultOk is false and the red "could not be
        // verified" title is used.
        if (j != null && j.optBoolean("success", false) && d != null) {
            val ok = d.optString("name").isNotBlank(); resultOk = ok
            title = if (ok) "Voter ID is valid" else "Voter ID could not be verified"
            detail = "Name: ${d.optString("name")}\nRelative: ${d.optString("relationName")}\nAge: ${d.optString("age")}\nGender: ${d.optString("gender")}\nState: ${d.optString("state")}\nArea: ${d.optString("area")}"
        } else { resultOk = null; title = "Failed"; detail = "${j?.optString("message").orEmpty().ifBlank{"Failed (${r.code()})"}}\n\nYour money has been refunded." }
        // The result fields are set only after parsing finishes. An exception anywhere in the try
        // shows the network-error text instead, and finally clears busy in every case.
        resultTitle = title; resultDetail = detail
    } catch (_: Exception) { resultOk = null; resultTitle = "Failed"; resultDetail = "Network error. Please check History first, then try again." } finally { busy = false } } }
    // Runs once when the screen enters composition. A failed request, a missing key or a JSON null
    // leaves price null, which keeps the Check button disabled. A price of 10.0 becomes "10",
    // while 12.5 stays "12.5".
    LaunchedEffect(Unit) { try { val rp = NetworkModule.apiService.getVoterPrice(); val bs = if (rp.isSuccessful) rp.body()?.string() else null
        price = bs?.let { JSONObject(it).optJSONObject("data")?.opt("price") }?.takeIf { it != JSONObject.NULL }?.toString()?.removeSuffix(".0")
    } catch (_: Exception) { price = null }
        // Set whether or not the fetch worked, so it marks that the attempt finished, not that a
        // price exists.
        priceLoaded = true }
    Scaffold(topBar = { TopAppBar(title = { Text("Voter ID Check") }, navigationIcon = { IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.Default.ArrowBack, "Back") } }, colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF0B3FA8), titleContentColor = Color.White, navigationIconContentColor = Color.White)) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(16.dp).verticalScroll(rememberScrollState())) {
            IdFormHeader(R.drawable.ic_voter, "Voter ID Verification", "Voter ID / EPIC Details Check")
            Spacer(Modifier.height(14.dp))
            // Every edit passes through voterMask, so voterId never holds more than 10 characters
            // or a letter or digit in the wrong place.
            OutlinedTextField(value = voterId, onValueChange = { voterId = voterMask(it) }, modifier = Modifier.fillMaxWidth(), placeholder = { Text("Voter ID / EPIC Number") },
                leadingIcon = { Icon(Icons.Default.Person, null) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text), singleLine = true, shape = RoundedCornerShape(12.dp))
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.Top) { Checkbox(checked = consent, onCheckedChange = { consent = it }); Text("I am providing my own, or an authorized person's, Voter ID details for checking. This number is not saved in the app.", Modifier.padding(top = 12.dp), style = MaterialTheme.typography.bodySmall) }
            Spacer(Modifier.height(12.dp)); IdFeeCards(priceLoaded, price)
            Spacer(Modifier.height(24.dp))
            // Needs a known price, no request in flight, exactly 10 characters and consent. The
            // click only opens the confirmation dialog and charges nothing.
            Button(onClick = { showConfirm = true }, modifier = Modifier.fillMaxWidth().height(54.dp), enabled = price != null && !busy && voterId.length == 10 && consent, shape = RoundedCornerShape(26.dp)) { Text(if (busy) "Please wait..." else "Check \u20b9${price ?: "-"}") }
        }
    }
    ProcessingOverlay(busy, "Voter ID", "Verifying")
    // Confirm hands verify to PinGate.ask as a callback. The ID is masked in the message, for
    // example ABC1234567 shows as ABCXXXXX67.
    if (showConfirm) AlertDialog(onDismissRequest = { showConfirm = false },
        confirmButton = { TextButton(onClick = { showConfirm = false; PinGate.ask { verify() } }) { Text("Confirm") } },
        dismissButton = { TextButton(onClick = { showConfirm = false }) { Text("Cancel") } },
        title = { Text("Confirm Charge") },
        text = { Text("Voter ID ${voterId.take(3)}XXXXX${voterId.takeLast(2)}: \u20b9$price will be deducted from your wallet.") })
    // resultOk picks both the first argument and the title colour: true gives 0 and green, false
    // gives 2 and red, null gives 1 and the default colour. Share and Save PDF appear only when a
    // data object was parsed, meaning resultOk is not null.
    resultTitle?.let { t -> ResultAlert(when(resultOk){true->0; false->2; else->1}, { },
        title = { Text(t, color = when(resultOk){ true -> Color(0xFF16A34A); false -> Color(0xFFDC2626); else -> MaterialTheme.colorScheme.onSurface }, fontWeight = FontWeight.Bold) },
        text = { Text(resultDetail) },
        confirmButton = { TextButton(onClick = { resultTitle = null; voterId = ""; consent = false }) { Text("OK") } },
        dismissButton = { if (resultOk != null) { val ctx = LocalContext.current; Row(verticalAlignment = Alignment.Top) { TextButton(onClick = { shareResultText(ctx, t, resultDetail) }) { Text("Share") }; TextButton(onClick = { saveResultPdf(ctx, t, resultDetail) }) { Text("Save PDF") } } } }) }
}

// Keeps at most 10 characters: the first three must be letters, the rest digits.
fun voterMask(raw: String): String {
    val sb = StringBuilder()
    // Uppercasing with Locale.ROOT lets lowercase letters through without locale case rules. For
    // example, "ab1c23" keeps A and B, drops "1" because the third place still needs a letter,
    // then keeps C, 2 and 3 to give "ABC23".
    for (c in raw.uppercase(Locale.ROOT)) {
        // Characters beyond the tenth, such as the rest of a long paste, are dropped.
        if (sb.length >= 10) break
        if (if (sb.length <= 2) c in 'A'..'Z' else c in '0'..'9') sb.append(c)
    }
    return sb.toString()
}
