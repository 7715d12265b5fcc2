package com.example.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WithdrawScreen(navController: NavController, modifier: Modifier = Modifier) {
    // This starts true, so the first frame is the spinner, and the error or content branch needs
    // it cleared first.
    val loading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf("") }

    // Retry only increments this. It is also passed to confirmWithdraw, and whatever observes it
    // decides when to reload.
    val reloadKey = remember { mutableStateOf(0) }
    // 0 is the overview, 1 is the payout details, and any other value shows review and confirm.
    val step = remember { mutableStateOf(0) }

    val balanceReady = remember { mutableStateOf(false) }
    // Both start at 0.0 and mean nothing until balanceReady is true.
    val balance = remember { mutableStateOf(0.0) }
    val minimumBalance = remember { mutableStateOf(0.0) }

    // A non-null value means a request is already open.
    val activeRequest = remember { mutableStateOf<JSONObject?>(null) }
    val history = remember { mutableStateOf<List<JSONObject>>(emptyList()) }

    val method = remember { mutableStateOf("UPI") }
    val upiId = remember { mutableStateOf("") }
    val holderName = remember { mutableStateOf("") }
    val accountNumber = remember { mutableStateOf("") }
    val confirmAccount = remember { mutableStateOf("") }
    val ifsc = remember { mutableStateOf("") }
    val chequeUri = remember { mutableStateOf<Uri?>(null) }
    val chequeName = remember { mutableStateOf("") }

    val userName = remember { mutableStateOf("") }
    val userId = remember { mutableStateOf("") }

    val termsAccepted = remember { mutableStateOf(false) }

    val formError = remember { mutableStateOf("") }
    val submitting = remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // The launcher returns null when the picker is cancelled. A previous selection is then kept
    // rather than cleared.
    val chequeLauncher =
            rememberLauncherForActivityResult(
                    contract = ActivityResultContracts.OpenDocument(),
                    onResult = { uri ->
                        if (uri != null) {
                            chequeUri.value = uri
                            val name = uri.toString().split("/").last().split("?").first()
                            chequeName.value = name
                        }
                    }
            )

    Scaffold(
            modifier = modifier.fillMaxSize(),
            topBar = { TopAppBar(title = { Text("Withdraw") }) }
    ) { pad ->
        if (loading.value) {
            Column(
                    modifier = Modifier.fillMaxSize().padding(pad),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
            ) { CircularProgressIndicator() }
        } else if (errorMessage.value.length > 0) {
            Column(
                    modifier = Modifier.fillMaxSize().padding(pad).padding(16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
            ) {
                Text(errorMessage.value, color = Color(0xFFDC2626))
                TextButton(onClick = { reloadKey.value++ }) {
                    Text("Retry")
                }
            }
        } else {
            Column(
                    modifier = Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
            ) {
                // Step 0: overview, step 1: payout details, otherwise: review and confirm.
                if (step.value == 0) {
                    Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(
                                    containerColor = Color(0xFFEFF6FF)
                            )
                    ) {
                        Text("Available balance")
                        Text(
                                "\u20b9${wdMoney(balance.value)}",
                                fontSize = 24.sp,
                                fontWeight = FontWeight.Bold
                        )
                    }
                    Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(
                                    containerColor = Color(0xFFFFF7ED)
                            )
                    ) { Text("Your payout details are only used to send you the money.") }

                    // A non-null open request also disables Continue below. Only one request may
                    // be open at a time.
                    activeRequest.value?.let { request ->
                        Card(
                                modifier = Modifier.fillMaxWidth(),
                                colors = CardDefaults.cardColors(
                                        containerColor = Color(0xFFFEF9C3)
                                )
                        ) {
                            Text("You already have an open request", fontWeight = FontWeight.Bold)
                            // optString yields "" when the key is absent, so this can read
                            // "Status: " with no value.
                            Text("Status: ${request.optString("status")}")
                        }
                    }

                    // While the balance is not ready, Continue stays disabled whatever the balance
                    // value is.
                    if (!balanceReady.value) {
                        Card(
                                modifier = Modifier.fillMaxWidth(),
                                colors = CardDefaults.cardColors(
                                        containerColor = Color(0xFFFEF2F2)
                                )
                        ) {
                            Text("Withdrawals are not available yet.")
                            TextButton(onClick = { navController.popBackStack() }) {
                                Text("Go back")
                            }
                        }
                    }

                    // These three conditions must stay in step with the hint below. Equal values
                    // pass: balance 500.0 with minimum 500.0 enables Continue.
                    Button(
                            onClick = {
                                formError.value = ""
                                step.value = 1
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled =
                                    balanceReady.value &&
                                            activeRequest.value == null &&
                                            balance.value >= minimumBalance.value
                    ) {
                        Text("Continue")
                    }

                    // This shows only when the minimum is the sole reason Continue is disabled. An
                    // open request or an unready balance is explained by its own card instead.
                    if (balanceReady.value &&
                                    activeRequest.value == null &&
                                    balance.value < minimumBalance.value
                    ) {
                        Text(
                                "A minimum balance of \u20b9${wdMoney(minimumBalance.value)} is required to withdraw.",
                                color = Color.Gray
                        )
                    }

                    if (history.value.isNotEmpty()) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                                "Previous requests",
                                fontWeight = FontWeight.Bold
                        )
                        history.value.forEach { past ->
                            val status = past.optString("status")

                            // Any status other than PAID or REJECTED is orange. This includes the
                            // empty string that optString returns when "status" is missing.
                            val color =
                                    when (status) {
                                        "PAID" -> Color(0xFF16A34A)
                                        "REJECTED" -> Color(0xFFDC2626)
                                        else -> Color(0xFFEA580C)
                                    }

                            Card(modifier = Modifier.fillMaxWidth()) {
                                Text(status, color = color)
                            }
                        }
                    }
                } else if (step.value == 1) {
                    Text(
                            "Where should we send the money?",
                            fontWeight = FontWeight.Bold
                    )

                    Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                    ) {
                        // The selected method is drawn as a filled button with a no-op click. Only
                        // the outlined, unselected one switches method and clears the stale form
                        // error.
                        if (method.value == "UPI") {
                            Button(
                                    onClick = {},
                                    modifier = Modifier.weight(1f)
                            ) { Text("UPI") }
                        } else {
                            OutlinedButton(
                                    onClick = {
                                        method.value = "UPI"
                                        formError.value = ""
                                    },
                                    modifier = Modifier.weight(1f)
                            ) { Text("UPI") }
                        }

                        if (method.value == "BANK") {
                            Button(
                                    onClick = {},
                                    modifier = Modifier.weight(1f)
                            ) { Text("Bank") }
                        } else {
                            OutlinedButton(
                                    onClick = {
                                        method.value = "BANK"
                                        formError.value = ""
                                    },
                                    modifier = Modifier.weight(1f)
                            ) { Text("Bank") }
                        }
                    }

                    // Switching method hides the other method's fields but keeps their values in
                    // state. Validation and review read only the fields for the current method.
                    if (method.value == "UPI") {
                        OutlinedTextField(
                                value = upiId.value,
                                onValueChange = { upiId.value = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("UPI ID") },
                                singleLine = true
                        )
                    } else {
                        OutlinedTextField(
                                value = holderName.value,
                                onValueChange = { holderName.value = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Account holder name") },
                                singleLine = true
                        )
                        OutlinedTextField(
                                value = accountNumber.value,
                                onValueChange = { accountNumber.value = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Account number") },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                singleLine = true
                        )
                        OutlinedTextField(
                                value = confirmAccount.value,
                                onValueChange = { confirmAccount.value = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Confirm account number") },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                singleLine = true
                        )
                        OutlinedTextField(
                                value = ifsc.value,
                                onValueChange = { ifsc.value = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("IFSC code") },
                                singleLine = true
                        )
                    }

                    // The cheque is required for both UPI and bank payouts, and the last
                    // validation rule checks it.
                    Text(
                            "Cancelled cheque (required)",
                            fontWeight = FontWeight.Bold
                    )
                    Text(
                            "Write CANCELLED in large letters across the cheque, then upload a photo or PDF. This confirms the account belongs to you.",
                            color = Color.Gray,
                            fontSize = 13.sp
                    )
                    OutlinedButton(
                            onClick = { chequeLauncher.launch(arrayOf("image/*", "application/pdf")) },
                            modifier = Modifier.fillMaxWidth()
                    ) {
                        // Once a file is picked, its derived name replaces the prompt so the user
                        // sees what will be sent.
                        Text(
                                if (chequeUri.value == null) {
                                    "Upload cancelled cheque"
                                } else {
                                    chequeName.value
                                }
                        )
                    }

                    if (formError.value.length > 0) {
                        Text(formError.value, color = Color(0xFFDC2626))
                    }

                    // The first matching rule wins, so one message shows at a time. Blank fields
                    // are reported before the account mismatch, and the cheque check runs last.
                    // isBlank treats whitespace-only input as empty.
                    Button(
                            onClick = {
                                formError.value =
                                        when {
                                            method.value == "UPI" && upiId.value.isBlank() ->
                                                    "Enter your UPI ID."
                                            method.value == "BANK" &&
                                                    (holderName.value.isBlank() ||
                                                            accountNumber.value.isBlank() ||
                                                            ifsc.value.isBlank()) ->
                                                    "Fill in all bank details."
                                            // This is an exact string compare with no trimming, so
                                            // "1234 " and "1234" count as a mismatch.
                                            method.value == "BANK" && accountNumber.value != confirmAccount.value ->
                                                    "Account numbers do not match."
                                            chequeUri.value == null -> "Upload a cancelled cheque."
                                            else -> ""
                                        }
                                if (formError.value.isEmpty()) {
                                    // The screen only moves to review when every rule passed and
                                    // the error is empty.
                                    step.value = 2
                                }
                            },
                            modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Continue")
                    }
                } else {
                    Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(
                                    containerColor = Color(0xFFEFF6FF)
                            )
                    ) {
                        Text("Review your request", fontWeight = FontWeight.Bold)
                        // The amount is always the full current balance; the user never enters a
                        // separate amount.
                        Text("Amount: \u20b9${wdMoney(balance.value)}")
                        Text("Name: ${userName.value}")
                        if (method.value == "UPI") {
                            Text("UPI ID: ${upiId.value}")
                        } else {
                            Text("Account holder: ${holderName.value}")
                            Text("Account number: ${accountNumber.value}")
                            Text("IFSC: ${ifsc.value}")
                        }
                        // This shows the derived display name, not the full URI.
                        Text("Cheque: ${chequeName.value}")
                    }
                    Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(
                                    containerColor = Color(0xFFFFF7ED)
                            )
                    ) { Text("Please make sure your details are correct before confirming.") }
                    Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The confirm button is enabled only while this is checked.
                        Checkbox(
                                checked = termsAccepted.value,
                                onCheckedChange = { termsAccepted.value = it }
                        )
                        Text(
                                "I have checked my details and accept the terms.",
                                modifier = Modifier.weight(1f)
                        )
                    }
                    // The button is disabled while submitting is true, so repeat taps do nothing
                    // until it is reset. All form state is handed over by reference, so
                    // confirmWithdraw can read and reset it.
                    Button(
                            onClick = {
                                confirmWithdraw(
                                        scope = scope,
                                        submitting = submitting,
                                        context = context,
                                        chequeUri = chequeUri,
                                        userId = userId,
                                        method = method,
                                        upiId = upiId,
                                        holderName = holderName,
                                        accountNumber = accountNumber,
                                        ifsc = ifsc,
                                        step = step,
                                        confirmAccount = confirmAccount,
                                        chequeName = chequeName,
                                        termsAccepted = termsAccepted,
                                        reloadKey = reloadKey
                                )
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = termsAccepted.value && !submitting.value
                    ) { Text(if (submitting.value) "Submitting..." else "Confirm withdrawal") }
                }
            }
        }
    }
}
