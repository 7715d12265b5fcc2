package com.example.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.example.data.remote.NetworkModule
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Rupees without a trailing ".0": 500.0 → "500", 1450.5 → "1450.5". */
private fun rs(v: Double) = v.toString().removeSuffix(".0")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BillerFormScreen(navController: NavController, billerId: String) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // bbps/biller-details "data"; null until it loads.
    var biller by remember { mutableStateOf<JSONObject?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Input values by param key. A saved vehicle's Pay button leaves its number in pending; it is
    // taken once here and cleared.
    val values = remember {
        mutableStateMapOf<String, String>().apply {
            SavedVehicleStore.pending?.let { put("number", it) }
            SavedVehicleStore.pending = null
        }
    }
    var mobile by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var bill by remember { mutableStateOf<JSONObject?>(null) }
    var fetchError by remember { mutableStateOf<String?>(null) }
    var fetching by remember { mutableStateOf(false) }
    var showConfirm by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<String?>(null) }
    var resultOk by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }

    val name = biller?.optString("name").orEmpty()
    val fastag = biller?.optString("service") == "fastag"
    // FASTag payments carry a service fee on top of the amount (₹3 at the server).
    val fee = biller?.optDouble("fee", 0.0) ?: 0.0
    val params = biller?.optJSONArray("params")
    val fields = (0 until (params?.length() ?: 0)).mapNotNull { params?.optJSONObject(it) }
        .map { it.optString("key") to it.optString("label") }
    val filled = fields.isNotEmpty() && fields.all { values[it.first].orEmpty().isNotBlank() }
    val number = values["number"].orEmpty()
    val amt = amount.toDoubleOrNull()
    val canPay = filled && amt != null && amt > 0 && !busy

    LaunchedEffect(billerId) {
        try {
            val r = NetworkModule.apiService.getBillerInfo(billerId)
            val raw = if (r.isSuccessful) r.body()?.string() else r.errorBody()?.string()
            val json = try { JSONObject(raw ?: "") } catch (e: Exception) { null }
            val d = json?.optJSONObject("data")
            if (r.isSuccessful && d != null) biller = d
            else loadError = json?.optString("message")?.ifBlank { null } ?: "Biller load nahi hua (${r.code()})"
        } catch (e: Exception) { loadError = "Network error. Dobara try karo." }
    }
    // The mobile field starts with the signed-in user's number.
    LaunchedEffect(Unit) { try { mobile = userMobileNumber(context) } catch (_: Exception) {} }

    fun fetch() {
        fetching = true; fetchError = null; bill = null
        scope.launch {
            try {
                val r = NetworkModule.apiService.fetchBill(values + ("opid" to billerId))
                val raw = if (r.isSuccessful) r.body()?.string() else r.errorBody()?.string()
                val json = try { JSONObject(raw ?: "") } catch (e: Exception) { null }
                val d = json?.optJSONObject("data")
                // A fetched bill fills the amount; the user may still change it.
                if (r.isSuccessful && d != null) { bill = d; amount = rs(d.optDouble("amount", 0.0)) }
                else fetchError = friendly(json?.optString("message")?.ifBlank { null } ?: "Bill fetch nahi hua (${r.code()})")
            } catch (e: Exception) {
                fetchError = "Network error. Dobara try karo."
            }
            fetching = false
        }
    }

    fun pay() {
        val a = amt ?: return
        // Set before launching, so Pay cannot start a second request while one is in flight.
        busy = true
        val payMobile = mobile
        scope.launch {
            try {
                val payload: Map<String, Any> = values + mapOf("opid" to billerId, "amount" to a, "mobile" to payMobile)
                val resp = NetworkModule.apiService.payBill(payload)
                // The error body is read too, so the server's message shows on a non-2xx reply.
                val raw: String? = if (resp.isSuccessful) resp.body()?.string() else resp.errorBody()?.string()
                val json = try { JSONObject(raw ?: "") } catch (e: Exception) { null }
                val data = json?.optJSONObject("data") ?: json
                val status = data?.optString("status") ?: ""
                val apiReason = data?.optString("failureReason") ?: ""
                val apiMsg = json?.optString("message") ?: ""
                val isFailure = !resp.isSuccessful || (json != null && !json.optBoolean("success", true))
                    || status == "FAILURE" || status == "FAILED"
                resultOk = !isFailure
                // A paid FASTag vehicle is kept for next time; a full list keeps the old ones.
                if (!isFailure && fastag && !SavedVehicleStore.save(context, number, billerId, name, payMobile))
                    Toast.makeText(context, "Vehicle save nahi hua: ${SavedVehicleStore.MAX} vehicles pehle se saved hain",
                        Toast.LENGTH_LONG).show()
                result = when {
                    status == "SUCCESS" -> "Payment successful"
                    status == "PENDING" -> "Payment pending hai. Biller ke confirmation ka " +
                        "intezaar hai. Paisa safe hai, History me status dekho."
                    isFailure && apiReason.isNotEmpty() -> apiReason
                    isFailure -> apiMsg.ifEmpty { "Failed (${resp.code()})" }
                    else -> apiMsg.ifEmpty { "Request submitted" }
                }
            } catch (e: Exception) {
                // The request may already have reached the server, so History comes first.
                result = "Network error. Pehle History check karo, phir dobara try karo."
            }
            busy = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text(if (fastag) "FASTag Recharge" else "Bill Payment") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                })
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState())) {
            if (biller == null) {
                Text(loadError ?: "Loading...")
                return@Column
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                BillerLogo(name)
                Spacer(Modifier.width(12.dp))
                Text(name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            }
            Spacer(Modifier.height(16.dp))

            fields.forEach { (key, label) ->
                OutlinedTextField(
                    value = values[key].orEmpty(),
                    // Vehicle numbers go upper-case without spaces, as the server stores them.
                    onValueChange = {
                        values[key] = if (fastag) it.uppercase().filter { c -> c.isLetterOrDigit() }.take(12)
                            else it.filter { c -> c.isLetterOrDigit() || c == '-' }.take(30)
                        bill = null
                    },
                    label = { Text(label) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(12.dp))
            }
            OutlinedTextField(
                value = mobile,
                onValueChange = { mobile = it.filter { c -> c.isDigit() }.take(10) },
                label = { Text("Mobile Number") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(12.dp))

            if (biller?.optBoolean("billFetchSupported") == true) {
                OutlinedButton(onClick = { fetch() }, enabled = filled && !fetching) {
                    Text(if (fetching) "Loading..." else "Fetch Bill")
                }
                fetchError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                bill?.let { b ->
                    Spacer(Modifier.height(8.dp))
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Text(b.optString("customerName"), fontWeight = FontWeight.Bold)
                            Text("Bill Amount: ₹${rs(b.optDouble("amount", 0.0))}")
                            if (b.optString("dueDate").isNotBlank()) Text("Due Date: ${b.optString("dueDate")}")
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
            }

            OutlinedTextField(
                value = amount,
                onValueChange = { amount = it.filter { c -> c.isDigit() || c == '.' }.take(9) },
                label = { Text("Amount (₹${rs(biller?.optDouble("minAmount", 1.0) ?: 1.0)} - ₹${rs(biller?.optDouble("maxAmount", 100000.0) ?: 100000.0)})") },
                prefix = { Text("₹") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            if (fee > 0 && amt != null) Text("₹${rs(amt)} + ₹${rs(fee)} service fee",
                style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(24.dp))

            Button(onClick = { showConfirm = true }, enabled = canPay,
                modifier = Modifier.fillMaxWidth().height(52.dp)) {
                Text(if (busy) "Processing..." else "Proceed to Pay ₹${rs((amt ?: 0.0) + fee)}")
            }
        }
    }

    if (showConfirm) {
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showConfirm = false
                    // Sensitive action → ask for the app PIN before paying.
                    PinGate.ask { pay() }
                }) {
                    Text("Confirm")
                }
            },
            dismissButton = { TextButton(onClick = { showConfirm = false }) { Text("Cancel") } },
            title = { Text("Confirm Payment") },
            text = {
                val fees = if (fee > 0) " + ₹${rs(fee)} service fee" else ""
                Text("$name • $number\n₹$amount$fees aapke wallet se kat jayenge.")
            }
        )
    }

    // The dialog closes only through OK; after a non-failure, OK also leaves the screen.
    result?.let { msg ->
        val tone = kindOf(resultOk, msg)
        ResultAlert(
            kind = tone,
            onDismiss = {},
            title = {
                Text(
                    when (tone) {
                        0 -> "Payment ho gaya"
                        2 -> "Payment pending hai"
                        else -> "Payment nahi hua"
                    },
                    fontWeight = FontWeight.Bold
                )
            },
            text = { Text(friendly(msg)) },
            confirmButton = {
                TextButton(onClick = {
                    result = null
                    if (resultOk) navController.popBackStack()
                }) { Text("OK") }
            }
        )
    }
}
