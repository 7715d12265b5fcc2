/*
 * Renders the account profile page: a header with the KYC-verified name and mobile, a wallet
 * balance card, three stat cards, and a list of tappable rows that navigate or open dialogs.
 * ProfileScreen keeps every displayed value as Compose state that starts null or empty, and two
 * LaunchedEffect blocks fill it from local preferences and the API service. Until a value arrives,
 * or if its fetch fails, the cards show "-". StatCard and ProfileRow are stateless layout helpers
 * fed from that state. PinDialog loads PIN status first and only then shows its fields and can
 * enable Save.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.navigation.NavController
import com.example.data.dataStore
import com.example.data.remote.NetworkModule
import com.example.navigation.Screen
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Null means the value has not loaded or its fetch failed, and is shown as "-"; otherwise two
 * decimals with the rupee sign, e.g. 1234.5 becomes "₹1234.50". String.format uses the default
 * locale, so the decimal separator follows the device settings.
 */
private fun rupees(v: Double?): String = if (v == null) "-" else "₹" + String.format("%.2f", v)

/**
 * Tile with a bold value over a small label. The caller passes the modifier, which ProfileScreen
 * uses to give three cards equal weight in one row. maxLines = 1 keeps long amounts from wrapping,
 * so the cards stay one line high.
 */
@Composable
private fun StatCard(modifier: Modifier, value: String, label: String) {
    Surface(modifier = modifier, shape = RoundedCornerShape(16.dp), color = Color(0xFFF1F5FF)) {
        Column(Modifier.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(value, color = Color(0xFF111827), fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Text(label, color = Color.Gray, fontSize = 11.sp, maxLines = 1)
        }
    }
}

/**
 * Full-width navigation row: an icon in a 44dp tile tinted with the same colour at 12% alpha, a
 * title and subtitle, and a trailing chevron.
 */
@Composable
private fun ProfileRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    tint: Color,
    onClick: () -> Unit
) {
    // The padding is applied after clickable, so the touch area includes the 14dp vertical
    // padding.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Surface(
            modifier = Modifier.size(44.dp),
            shape = RoundedCornerShape(12.dp),
            color = tint.copy(alpha = 0.12f)
        ) {
            Icon(icon, null, Modifier.padding(10.dp), tint = tint)
        }
        Spacer(Modifier.width(14.dp))
        // Weight 1f gives the text column all the remaining width, which pins the chevron to the
        // right edge.
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.Bold)
            Text(subtitle, color = Color.Gray, fontSize = 12.sp)
        }
        Icon(Icons.Default.KeyboardArrowRight, null, tint = Color.Gray)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(navController: NavController) {
    var showPinDialog by remember { mutableStateOf(false) }
    var showKycDialog by remember { mutableStateOf(false) }
    // This default stays until the KYC status loads, and also when the fetch fails.
    var kycSub by remember { mutableStateOf("Verify to raise your wallet limit") }
    var kycName by remember { mutableStateOf("") }

    LaunchedEffect(showKycDialog) {
        // Refresh the subtitle and the verified KYC name whenever the
        // KYC dialog is shown or closed.
        try {
            val r = NetworkModule.apiService.getKycStatus()
            // The body is read as a raw string and parsed with org.json. A missing body becomes
            // "{}", so verified is false and fullLimit defaults to 9999, giving "Verify to raise
            // your limit to Rs 9999".
            val j = org.json.JSONObject(r.body()?.string() ?: "{}")
            val fullLimit = j.optInt("fullLimit", 9999)
            if (j.optBoolean("verified", false)) {
                val nm = j.optString("name", "")
                // The literal text "null" is rejected as well as blank names. If the name is
                // rejected, or the user is unverified, kycName keeps its previous value rather
                // than being cleared.
                if (nm.isNotBlank() && nm != "null") {
                    // Normalises the name to title case: "  aBC  dEF" is trimmed, lowercased to
                    // "abc  def", split on single spaces, stripped of the empty piece left by the
                    // double space, and capitalised to "Abc Def".
                    kycName = nm.trim().lowercase().split(" ")
                        .filter { it.isNotEmpty() }
                        .joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }
                }
            }
            // The subtitle is set whether or not a name was found. Any exception skips this
            // assignment, so the previous subtitle stays.
            kycSub = if (j.optBoolean("verified", false))
                "Verified - limit Rs $fullLimit per month"
            else "Verify to raise your limit to Rs $fullLimit"
        } catch (_: Exception) { }
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var mobile by remember { mutableStateOf("") }
    // Null shows as "-" through rupees.
    var balance by remember { mutableStateOf<Double?>(null) }
    var txCount by remember { mutableStateOf<Int?>(null) }
    var spent by remember { mutableStateOf<Double?>(null) }
    var added by remember { mutableStateOf<Double?>(null) }

    // Fetch user-specific data; each call is isolated so one failure
    // can never crash the screen.
    LaunchedEffect(Unit) {
        // Reads only the first emission of the DataStore preferences. A missing key gives "",
        // which leaves the header's mobile line empty.
        try { mobile = context.dataStore.data.first()[stringPreferencesKey("user_mobile")] ?: "" } catch (_: Exception) {}
        try { balance = NetworkModule.apiService.getWalletBalance().body()?.data } catch (_: Exception) {}
        try {
            // Count and spent are set only for a non-null list, so a null body leaves both showing
            // "-". An empty list gives 0 and "₹0.00".
            val txs = NetworkModule.apiService.getTransactions().body()?.data
            if (txs != null) {
                txCount = txs.size
                // The status match ignores case, so "success" and "SUCCESS" both count. Failed or
                // pending amounts are excluded.
                spent = txs.filter { it.status.equals("SUCCESS", true) }.sumOf { it.amount }
            }
        } catch (_: Exception) {}
        // Success cash loads = wallet CREDITs whose transaction id
        // is "rzp_"-prefixed.
        try {
            val ledger = NetworkModule.apiService.getWalletLedger().body()?.data
            if (ledger != null) {
                // A null transactionId is treated as "", so it fails the prefix test and is not
                // counted.
                added = ledger.filter {
                    it.type.equals("CREDIT", true) &&
                        it.status.equals("SUCCESS", true) &&
                        (it.transactionId ?: "").startsWith("rzp_")
                }.sumOf { it.amount }
            }
        } catch (_: Exception) {}
    }
    // 10-digit numbers are shown with the +91 country code
    val mobileText = if (mobile.isNotEmpty()) {
        // For example, "0123456789" becomes "+91 0123456789". Any other length, such as a number
        // that already carries a prefix, is shown unchanged.
        if (mobile.length == 10) "+91 $mobile" else mobile
    } else ""

    // The title is empty. The back arrow pops the back stack.
    Scaffold(topBar = { TopAppBar(title = {}, navigationIcon = { IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.Default.ArrowBack, null) } }) }) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = Color(0xFF1E5BFF)) {
                Row(Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
                    Surface(modifier = Modifier.size(64.dp), shape = CircleShape, color = Color.White) {
                        Icon(Icons.Default.Person, null)
                    }
                    Spacer(Modifier.width(16.dp))
                    Column {
                        // Shows "My Account" until a verified name arrives.
                        Text(if (kycName.isNotBlank()) kycName else "My Account", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(mobileText, color = Color.White.copy(alpha = 0.85f), fontSize = 15.sp)
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            // Wallet balance
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color(0xFFF1F5FF)) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Wallet Balance", color = Color.Gray, fontSize = 13.sp)
                        Text(rupees(balance), color = Color(0xFF111827), fontSize = 26.sp, fontWeight = FontWeight.Bold)
                    }
                    // Add Money and the Wallet row below both go to the same wallet route.
                    Button(onClick = { navController.navigate(Screen.Wallet.route) }) { Text("Add Money") }
                }
            }
            Spacer(Modifier.height(12.dp))
            // Stats
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                StatCard(Modifier.weight(1f), txCount?.toString() ?: "-", "Transactions")
                StatCard(Modifier.weight(1f), rupees(spent), "Total Spent")
                StatCard(Modifier.weight(1f), rupees(added), "Total Added")
            }
            Spacer(Modifier.height(12.dp))
            ProfileRow(Icons.Default.History, "Transaction History", "Recharge and bill payments", Color(0xFF2563EB)) { navController.navigate(Screen.History.route) }
            ProfileRow(Icons.Default.AccountBalanceWallet, "Wallet", "Balance and wallet history", Color(0xFF16A34A)) { navController.navigate(Screen.Wallet.route) }
            ProfileRow(Icons.Default.AccountBalanceWallet, "Withdraw / Close Wallet", "Send wallet money to your UPI or bank", Color(0xFF0B57D0)) { navController.navigate(Screen.Withdraw.route) }
            // Each dialog is composed only while its flag is true, and its dismiss lambda clears
            // the flag. Changing showKycDialog also reruns the KYC effect above, so the subtitle
            // refreshes on both open and close.
            if (showPinDialog) PinManageDialog { showPinDialog = false }
            if (showKycDialog) KycDialog { showKycDialog = false }
            ProfileRow(Icons.Default.CheckCircle, "KYC Verification", kycSub, Color(0xFF16A34A)) { showKycDialog = true }
            ProfileRow(Icons.Default.Lock, "MPIN", "Set or change your PIN", Color(0xFF7C3AED)) { showPinDialog = true }
            ProfileRow(Icons.Default.PowerSettingsNew, "Logout", "Sign out from your account", Color(0xFFE11D48)) {
                // Runs in the scope from rememberCoroutineScope, which is cancelled when
                // ProfileScreen leaves composition.
                scope.launch { logout(context, navController) }
            }
        }
    }
}

/**
 * Works in two modes chosen by hasPin: set a new PIN, or change the existing one, which also needs
 * the current PIN.
 */
@Composable
private fun PinDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    var hasPin by remember { mutableStateOf(false) }
    var current by remember { mutableStateOf("") }
    var newPin by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    // loading is cleared after the try whether or not it succeeds. A failed status call therefore
    // leaves hasPin false and the dialog in set-PIN mode.
    LaunchedEffect(Unit) {
        try {
            val j = org.json.JSONObject(NetworkModule.apiService.getPinStatus().body()?.string() ?: "{}")
            hasPin = j.optBoolean("hasPin", false)
        } catch (_: Exception) {}
        loading = false
    }

    // Outside taps and Cancel are ignored while busy. Save is enabled only after loading, when not
    // busy, with a 4-digit new PIN and, in change mode, a 4-digit current PIN. Its click sets busy
    // before launching submitPin, which disables the button at once against double taps. submitPin
    // gets a setter lambda so it can change busy.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            TextButton(onClick = {
                busy = true
                scope.launch { submitPin(context, onDismiss, hasPin, current, newPin, setBusy = { busy = it }) }
            }, enabled = !loading && !busy && newPin.length == 4 && (!hasPin || current.length == 4)) {
                // Shows "Wait..." while the submission runs.
                Text(if (busy) "Wait..." else "Save")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text("Cancel") } },
        title = { Text(if (hasPin) "PIN badlein" else "PIN set karein") },
        text = {
            Column {
                // Until the status call finishes, only the loading text is shown, so the mode
                // cannot switch under the user's input.
                if (loading) Text("Loading...") else {
                    // The input filter rejects any edit over 4 characters or with a non-digit,
                    // keeping the old value. A paste of "12a4" is dropped whole.
                    if (hasPin) OutlinedTextField(
                        value = current, onValueChange = { if (it.length <= 4 && it.all(Char::isDigit)) current = it },
                        label = { Text("Current PIN") }, singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                    )
                    // Uses the same 4-digit filter, masked with a numeric password keyboard.
                    OutlinedTextField(
                        value = newPin, onValueChange = { if (it.length <= 4 && it.all(Char::isDigit)) newPin = it },
                        label = { Text("New PIN (4 digits)") }, singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                    )
                    // This is only a hint; no weak-PIN check is made in this dialog.
                    Text("Aasaan PIN (1111, 1234) allowed nahi", color = Color.Gray, fontSize = 11.sp)
                }
            }
        }
    )
}
