package com.example.ui.screens

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.R
import com.example.data.remote.NetworkModule
import com.example.data.remote.RazorpayCallbackBridge
import com.example.model.WalletLedgerEntry
import com.example.navigation.Screen
import kotlinx.coroutines.launch
import java.util.Locale

// Balance, monthly limit and ledger; Add Money opens Razorpay checkout, Withdraw opens the payout form.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WalletScreen(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Shared with verifyPaymentAndRefreshBalance, which writes the new balance after a top-up.
    val balance = remember { mutableStateOf(0.0) }
    val ledger = remember { mutableStateOf<List<WalletLedgerEntry>>(emptyList()) }
    // Bumped after a payment result so the ledger loads again.
    val ledgerKey = remember { mutableStateOf(0) }
    val dialogOpen = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    var amountText by remember { mutableStateOf("") }
    var amountError by remember { mutableStateOf("") }

    LaunchedEffect(Unit) {
        try { NetworkModule.apiService.getWalletBalance().body()?.data?.let { balance.value = it } } catch (_: Exception) {}
        WalletLimit.refresh()
    }
    LaunchedEffect(ledgerKey.value) {
        try { NetworkModule.apiService.getWalletLedger().body()?.data?.let { ledger.value = it } } catch (_: Exception) {}
    }
    // MainActivity hands checkout's result to the bridge; these callbacks live only while the screen does.
    DisposableEffect(Unit) {
        RazorpayCallbackBridge.onSuccess = { o, p, s ->
            scope.launch {
                verifyPaymentAndRefreshBalance(o, p, s, context, balance)
                ledgerKey.value++
            }
        }
        RazorpayCallbackBridge.onError = { code, msg ->
            Toast.makeText(context, msg.ifBlank { "Payment failed ($code)" }, Toast.LENGTH_LONG).show()
        }
        RazorpayCallbackCleanup()
    }

    Scaffold(topBar = {
        TopAppBar(title = { Text("Wallet") }, navigationIcon = {
            IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.Default.ArrowBack, "Back") }
        })
    }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = Color(0xFF1E5BFF)) {
                Row(Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Wallet Balance", color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
                        Text(String.format(Locale.US, "\u20b9%.2f", balance.value), color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                        Text("Monthly limit: \u20b9${WalletLimit.value.value}", color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
                    }
                    Image(painterResource(R.drawable.ic_walletart), null, Modifier.size(64.dp))
                }
            }
            Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { amountText = ""; amountError = ""; dialogOpen.value = true }, modifier = Modifier.weight(1f)) { Text("Add Money") }
                OutlinedButton(onClick = { navController.navigate(Screen.Withdraw.route) }, modifier = Modifier.weight(1f)) {
                    Image(painterResource(R.drawable.ic_payout), null, Modifier.size(20.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Withdraw")
                }
            }
            Text("Wallet history", fontWeight = FontWeight.Bold)
            val list = ledger.value
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(list.size, key = null, contentType = WalletItemsContentType(WalletItemsDefaultContentType, list)) { WalletItemsContent(list)(this, it) }
            }
        }
    }

    if (dialogOpen.value) {
        AlertDialog(
            onDismissRequest = { if (!busy.value) dialogOpen.value = false },
            title = { Text("Add Money") },
            text = {
                Column {
                    OutlinedTextField(
                        value = amountText,
                        onValueChange = { amountText = it.filter { c -> c.isDigit() }; amountError = "" },
                        label = { Text("Amount (\u20b9)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true
                    )
                    if (amountError.isNotEmpty()) Text(amountError, color = Color(0xFFDC2626), fontSize = 13.sp)
                }
            },
            confirmButton = {
                Button(enabled = !busy.value, onClick = {
                    val amount = amountText.toLongOrNull() ?: 0L
                    if (amount <= 0L) amountError = "Enter an amount greater than 0"
                    else {
                        busy.value = true
                        scope.launch { createWalletOrder(amount, context, dialogOpen, busy) }
                    }
                }) { Text(if (busy.value) "Please wait..." else "Proceed to Pay") }
            },
            dismissButton = { TextButton(onClick = { dialogOpen.value = false }, enabled = !busy.value) { Text("Cancel") } }
        )
    }
}
