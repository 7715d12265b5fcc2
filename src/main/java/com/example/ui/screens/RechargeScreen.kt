/*
 * Renders a prepaid-mobile or DTH recharge form, chosen by the type argument, and sends the
 * recharge request once the user confirms. The number, operator, circle and amount live in
 * remembered Compose state. A launched effect watches each complete ten-digit mobile number and
 * fills in an operator and circle from a detection call, but only where the user has not chosen
 * them. View Plans loads a plan list whose picked entry fills the amount. Pay leads to a confirm
 * dialog, then to the callback passed to PinGate.ask, which runs pay(); its outcome sets result,
 * which drives the final alert.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.example.data.remote.NetworkModule
import kotlinx.coroutines.launch
import org.json.JSONObject

// Operator ids as sent in the recharge request ("opid").
private val PREPAID_OPS = listOf(
    Op(8, "Jio"), Op(1, "Airtel"), Op(3, "Vi"), Op(4, "BSNL Topup"), Op(5, "BSNL Special")
)
/**
 * DTH operator ids sent as "opid"; used when type is anything other than "prepaid".
 */
private val DTH_OPS = listOf(
    Op(23, "Airtel DTH"), Op(25, "Dish TV"), Op(26, "Sun Direct"),
    Op(27, "Tata Play"), Op(28, "Videocon D2H")
)
// Circle slugs as the plans API expects them; the display Pair=(slug,"Label"),
// with the label being the slug title-cased.
private val CIRCLES: List<Pair<String, String>> = listOf(
    "andhra_pradesh", "assam", "bihar", "chennai", "delhi", "gujarat", "haryana", "himachal_pradesh",
    "jammu_kashmir", "karnataka", "kerala", "kolkata", "madhya_pradesh", "maharashtra", "mumbai",
    "north_east", "odisha", "punjab", "rajasthan", "tamil_nadu", "up_east", "up_west", "west_bengal"
).map { it to it.split("_").joinToString(" ") { w -> w.replaceFirstChar { c -> c.uppercase() } } }

/**
 * Maps an operator display name to the operator slug the plans API takes, checking the tokens in
 * order so the first match wins.
 */
private fun opSlug(name: String): String {
    val n = name.lowercase()
    return when {
        n.contains("jio") -> "jio"
        n.contains("airtel") -> "airtel"
        n.contains("bsnl") -> "bsnl"
        else -> "vi" // Vi / Vodafone Idea / Idea
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RechargeScreen(navController: NavController, type: String) {
    // Only the exact string "prepaid" selects the mobile flow; every other value gives the DTH
    // flow.
    val prepaid = type == "prepaid"
    val ops = if (prepaid) PREPAID_OPS else DTH_OPS
    // Both the pay request and the plans request are launched in this scope, so they are tied to
    // this composition.
    val scope = rememberCoroutineScope()
    // Captured here because RecentRechargeStore.save inside pay() runs outside composition.
    val context = LocalContext.current

    var number by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    // Operator is user-selectable on the main screen.
    // autoOp = it was auto-set from the number prefix, so changing the number
    // may re-detect it; once the user picks manually, we stop overriding.
    var selectedOp by remember { mutableStateOf<Op?>(null) }
    // True only while selectedOp was set by detection; chip taps and recent-recharge taps clear
    // it.
    var autoOp by remember { mutableStateOf(false) }
    // Pair of (slug, label) taken from CIRCLES; the slug is what the plans request and the recent
    // store receive.
    var circle by remember { mutableStateOf<Pair<String, String>?>(null) }
    var circleOpen by remember { mutableStateOf(false) }
    var plansOpen by remember { mutableStateOf(false) }
    var plansLoading by remember { mutableStateOf(false) }
    var plansError by remember { mutableStateOf<String?>(null) }
    var plans by remember { mutableStateOf<List<PlanItem>>(emptyList()) }
    // Set by the pay button; the PIN step and pay() start only from this dialog's Confirm.
    var showConfirm by remember { mutableStateOf(false) }
    // A non-null value shows the result alert; resultOk decides whether OK also leaves the screen.
    var result by remember { mutableStateOf<String?>(null) }
    var resultOk by remember { mutableStateOf(false) }
    // True from the start of pay() until its request ends, which disables the pay button and
    // prevents a second payment.
    var busy by remember { mutableStateOf(false) }
    // Informational suggestion when the number's detected operator looks
    // different from the chip the user picked.
    var suggestion by remember { mutableStateOf<String?>(null) }
    // Track auto-fill so a wrong number can undo prior guesses instead of
    // leaving stale operator/circle behind.
    var autoFilledCircle by remember { mutableStateOf(false) }

    val amountInt = amount.toIntOrNull()
    // Prepaid needs exactly 10 digits, while DTH accepts 5 to 20; the input filter already caps
    // DTH at 20.
    val numberOk = if (prepaid) number.length == 10 else number.length in 5..20
    // Amount must be between ₹5 and ₹10000 and no payment may be in flight.
    val canPay = numberOk && selectedOp != null && amountInt != null && amountInt in 5..10000 && !busy

    // Auto-detect the operator (and circle) from a complete mobile number.
    LaunchedEffect(number, prepaid) {
        // The effect restarts on each change of number or prepaid, and Compose cancels the
        // previous run, so an edit mid-request starts a fresh pass.
        if (!prepaid || number.length != 10) {
            suggestion = null
            // Invalid/short number → drop stale suggestion AND anything we had
            // auto-filled.
            if (autoFilledCircle) { circle = null; autoFilledCircle = false }
            // Only values the effect itself set are cleared, so a user-picked operator or circle
            // survives a shortened number.
            if (autoOp) { selectedOp = null; autoOp = false }
            return@LaunchedEffect
        }
        try {
            // A non-success response leaves raw and data null, so the slug and circle come out
            // empty and nothing is auto-filled.
            val resp = NetworkModule.apiService.detectOperator(number)
            val raw = if (resp.isSuccessful) resp.body()?.string() else null
            val data = raw?.let { JSONObject(it).optJSONObject("data") }
            val detectedName = data?.optString("operator").orEmpty()
            val n = detectedName.lowercase()
            val apiCircle = data?.optString("circle").orEmpty()
                .lowercase().filter { it.isLetterOrDigit() }
            // Branch order matters: a name containing several tokens resolves to the earliest
            // branch, and an unmatched name gives "", which disables both auto-fill and the hint.
            val slug = when {
                n.contains("jio") -> "jio"
                n.contains("airtel") -> "airtel"
                n.contains("bsnl") -> "bsnl"
                n.contains("vi") || n.contains("vodafone") || n.contains("idea") -> "vi"
                else -> ""
            }
            // Auto-set operator only when form OP is null OR was auto-set by
            // a prior prefix pass. Once the user manually picks, hands off.
            if (slug.isNotEmpty() && (selectedOp == null || autoOp)) {
                // Takes the first operator in the current list whose lowercased name starts with
                // the slug, so of two entries sharing a prefix the earlier-listed one wins; with
                // no match, selectedOp stays unchanged.
                ops.firstOrNull { it.name.lowercase().startsWith(slug) }?.let {
                    selectedOp = it; autoOp = true
                }
            }
            // If the selected operator doesn't match what the number uses,
            // surface a small informational hint.
            val opMismatch = slug.isNotEmpty() &&
                (selectedOp?.name?.lowercase()?.startsWith(slug) != true)
            // A mismatch also counts when no operator is selected, so the hint names the detected
            // operator whenever auto-fill found no matching entry.
            suggestion = if (opMismatch) {
                "Ye number $detectedName ka lagta hai. Operator check kar lo."
            } else null

            // Pre-fill circle from the API if user hasn't picked one.
            if (circle == null && apiCircle.isNotEmpty()) {
                // Matches in either direction after normalising the label; for example, an API
                // value "upeast" contains "upeast" from "Up East", and a bare "up" would hit "Up
                // East" first because it is listed before "Up West".
                CIRCLES.firstOrNull {
                    val s = it.second.lowercase().filter { c -> c.isLetterOrDigit() }
                    s.contains(apiCircle) || apiCircle.contains(s)
                }?.let { circle = it; autoFilledCircle = true }
            }
        } catch (_: Exception) { /* offline — the circle dropdown still works */ }
    }

    // Returns silently if the operator or amount is missing; canPay normally prevents that state.
    fun pay() {
        val op = selectedOp ?: return
        val amt = amountInt ?: return
        busy = true
        // Snapshots the number so that the payload and the saved recent entry use the value
        // confirmed, not later typing.
        val num = number
        scope.launch {
            try {
                val payload = mapOf("number" to num, "amount" to amt, "opid" to op.id.toString())
                val resp = NetworkModule.apiService.rechargeNow(payload)
                val raw: String? = if (resp.isSuccessful) resp.body()?.string() else resp.errorBody()?.string()
                // A null or non-JSON body becomes a null json, because JSONObject("") throws.
                val json = try { JSONObject(raw ?: "") } catch (e: Exception) { null }
                // Responses without a "data" object are read at the top level instead.
                val data = json?.optJSONObject("data") ?: json
                val status = data?.optString("status") ?: ""
                val apiReason = data?.optString("failureReason") ?: ""
                val apiMsg = json?.optString("message") ?: ""
                // A missing "success" key counts as success; for example, HTTP 200 with success
                // false, or status "FAILED", makes this a failure.
                val isFailure = !resp.isSuccessful || (json != null && !json.optBoolean("success", true))
                    || status == "FAILURE" || status == "FAILED"
                // A pending status is not a failure, so resultOk is true for it and OK will pop
                // the screen.
                resultOk = !isFailure
                // Recent chips find the operator by exact name, so the stored name must match an
                // entry in PREPAID_OPS. The number and operator are the ones recharged, not later edits.
                if (!isFailure && prepaid) RecentRechargeStore.save(
                    context, num, op.name,
                    circle?.first ?: "", circle?.second ?: "", amt)
                result = when {
                    // Status checks come before the failure branches, so a recognised status picks
                    // its fixed message.
                    status == "SUCCESS" -> "Recharge successful"
                    // Operator not confirmed yet — NOT a failure.
                    status == "PENDING" -> "Recharge pending hai. Operator ke confirmation ka " +
                        "intezaar hai. Paisa safe hai, History me status dekho."
                    // On failure prefer the server's human reason over a raw "Failed".
                    isFailure && apiReason.isNotEmpty() -> apiReason
                    // For example, an HTTP 500 with no reason or message shows "Failed (500)".
                    isFailure -> apiMsg.ifEmpty { "Failed (${resp.code()})" }
                    else -> apiMsg.ifEmpty { "Request submitted" }
                }
            } catch (e: Exception) {
                result = "Network error. Pehle History check karo, phir dobara try karo."
            }
            // Runs after both the try and the catch, so the pay button re-enables on any outcome.
            busy = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text(if (prepaid) "Mobile Recharge" else "DTH Recharge") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                })
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState())) {
            // Non-digits are stripped before truncating; for example, typing "98-765" stores
            // "98765".
            OutlinedTextField(
                value = number,
                onValueChange = { number = it.filter { c -> c.isDigit() }.take(if (prepaid) 10 else 20) },
                label = { Text(if (prepaid) "Mobile Number" else "Subscriber ID") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(16.dp))

            // Recharge-ready LOCAL history chips — tapping one fills
            // number + op + circle and clears the amount. Shown on the Mobile
            // screen only, while the number is incomplete.
            if (prepaid && number.length < 10) {
                // Setting a full number here hides this section and triggers detection; since
                // autoOp is false and the circle is set, detection can only show the hint.
                RecentRechargesSection { rc ->
                    number = rc.number
                    // Matching is by exact name, so a stored name with no current entry leaves the
                    // previous operator selected.
                    ops.firstOrNull { it.name == rc.opName }?.let {
                        selectedOp = it
                        autoOp = false
                    }
                    // An unknown stored slug gives null, letting detection fill the circle again.
                    circle = CIRCLES.firstOrNull { it.first == rc.circleSlug }
                    autoFilledCircle = false
                    // Cleared so a previous amount is not paid for a different number.
                    amount = ""
                }
            }

            Text("Select Operator", fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // Five operators give prepaid rows of 3 and 2, and DTH rows of 2, 2 and 1.
            ops.chunked(if (prepaid) 3 else 2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Picking a chip clears the amount, because plan amounts belong to one
                    // operator, and it stops detection from replacing the choice.
                    row.forEach { op ->
                        FilterChip(
                            selected = selectedOp == op,
                            onClick = {
                                selectedOp = op; amount = ""; autoOp = false
                            },
                            label = { Text(op.name, maxLines = 1) },
                            leadingIcon = { BillerLogo(op.name, 24.dp) }
                        )
                    }
                }
                Spacer(Modifier.height(4.dp))
            }

            Spacer(Modifier.height(12.dp))
            // Circle dropdown + "View Plans" for a complete mobile number.
            // Picking a plan fills the amount field below.
            if (prepaid && number.length == 10) {
                // Shown only for a complete mobile number, where the detection effect can set it.
                suggestion?.let {
                    Text(it, color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(8.dp))
                }
                Text("Circle", fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Box {
                    OutlinedButton(onClick = { circleOpen = true }) {
                        Text(circle?.second ?: "Select circle")
                    }
                    // Lists all circles; choosing one clears autoFilledCircle so short-number
                    // cleanup keeps it.
                    DropdownMenu(expanded = circleOpen, onDismissRequest = { circleOpen = false }) {
                        CIRCLES.forEach { c ->
                            DropdownMenuItem(text = { Text(c.second) }, onClick = {
                                // Keep the op the user picked (or auto-detected);
                                // circle is orthogonal. A picked circle is the user's, so a
                                // shortened number keeps it.
                                circle = c; autoFilledCircle = false
                                circleOpen = false
                            })
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Both the operator and the circle are read once at the click, so changes during
                // loading do not alter the request.
                OutlinedButton(onClick = {
                    val op = selectedOp; val c = circle
                    if (op != null && c != null) {
                        plansLoading = true; plansError = null
                        scope.launch {
                            try {
                                // The operator slug comes from opSlug and the circle from the
                                // Pair's slug half.
                                val r = NetworkModule.apiService.getMobilePlans(opSlug(op.name), c.first)
                                val raw = if (r.isSuccessful) r.body()?.string() else r.errorBody()?.string()
                                val root = try { JSONObject(raw ?: "") } catch (e: Exception) { null }
                                if (r.isSuccessful && root != null) {
                                    val data = root.optJSONObject("data")
                                    val arr = data?.optJSONArray("plans")
                                    val list = ArrayList<PlanItem>()
                                    // Entries that are not objects, or whose amount is missing or
                                    // not positive, are skipped; a decimal amount such as 199.5 is
                                    // truncated to 199.
                                    if (arr != null) for (i in 0 until arr.length()) {
                                        val p = arr.optJSONObject(i) ?: continue
                                        val amt = p.optDouble("amount", 0.0)
                                        if (amt > 0) list.add(PlanItem(amt.toInt(),
                                            p.optString("validity"), p.optString("description"),
                                            p.optString("categoryLabel")))
                                    }
                                    // An empty result still replaces the list and sets an error
                                    // message, which the dialog shows instead of the list.
                                    plans = list
                                    if (list.isEmpty()) plansError = "Is circle ke liye plans nahi mile"
                                } else {
                                    val msg = root?.optString("message")
                                    // A blank or missing server message falls back to the HTTP
                                    // code, for example "(404)".
                                    plansError = if (!msg.isNullOrBlank()) msg
                                        else "Plans load nahi hue (${r.code()})"
                                }
                            } catch (e: Exception) {
                                plansError = "Network error. Dobara try karo."
                            }
                            // Runs after every outcome, so the dialog opens with either the plans
                            // or the error text.
                            plansLoading = false; plansOpen = true
                        }
                    }
                }, enabled = selectedOp != null && circle != null && !plansLoading) {
                    // Disabled while loading, which blocks overlapping requests.
                    Text(if (plansLoading) "Loading..." else "View Plans")
                }
                Spacer(Modifier.height(16.dp))
            }

            // DTH and BSNL take a typed amount (minimum ₹5); other mobile
            // operators take the amount picked from View Plans.
            if (selectedOp != null && (!prepaid || number.length == 10)) {
                // Prepaid operators whose name lacks "BSNL" get a read-only field filled only from
                // the plan picker; DTH stays editable, and input is capped at five digits.
                OutlinedTextField(
                    value = amount,
                    onValueChange = { amount = it.filter { c -> c.isDigit() }.take(5) },
                    readOnly = prepaid && selectedOp?.name?.contains("BSNL", ignoreCase = true) != true,
                    label = {
                        Text(
                            if (!prepaid) "Amount (min ₹5)"
                            else if (selectedOp?.name?.contains("BSNL", ignoreCase = true) == true) "Amount (min ₹5)"
                            else "Amount (View Plans se chuno)"
                        )
                    },
                    prefix = { Text("₹") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(24.dp))
            }

            Button(onClick = { showConfirm = true }, enabled = canPay,
                modifier = Modifier.fillMaxWidth().height(52.dp)) {
                // An empty amount is shown as ₹0 rather than a blank.
                Text(if (busy) "Processing..." else "Proceed to Pay ₹${amount.ifEmpty { "0" }}")
            }
        }
    }

    // Plan catalogue picker (mobile). Tapping a plan fills the amount.
    if (plansOpen) {
        // An error message takes priority over the list; tapping a plan writes its whole-rupee
        // amount into the field and closes the dialog.
        AlertDialog(
            onDismissRequest = { plansOpen = false },
            confirmButton = { TextButton(onClick = { plansOpen = false }) { Text("Close") } },
            title = { Text("Plans") },
            text = {
                val err = plansError
                if (err != null) Text(err)
                else LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                    for (p in plans) {
                        item {
                            Column(modifier = Modifier.fillMaxWidth()
                                .clickable { amount = p.amount.toString(); plansOpen = false }
                                .padding(vertical = 10.dp)) {
                                Text("₹${p.amount}  •  ${p.validity}", fontWeight = FontWeight.Bold)
                                if (p.desc.isNotBlank()) Text(p.desc, maxLines = 3,
                                    style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            },
        )
    }

    if (showConfirm) {
        // Confirm closes this dialog first, then passes pay to PinGate.ask, so pay() runs only if
        // that callback is invoked.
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
            title = { Text("Confirm Recharge") },
            text = { Text("${selectedOp?.name} • $number\n₹$amount aapke wallet se kat jayenge.") }
        )
    }

    // The alert's onDismiss does nothing, so only OK clears result; OK pops the screen when
    // resultOk is true, which includes the pending case.
    result?.let { msg ->
        val tone = kindOf(resultOk, msg)
        ResultAlert(
            kind = tone,
            onDismiss = {},
            title = {
                Text(
                    when (tone) {
                        // Titles depend only on the kindOf value: 0, 2, and everything else.
                        0 -> "Recharge ho gaya"
                        2 -> "Recharge pending hai"
                        else -> "Recharge nahi hua"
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
