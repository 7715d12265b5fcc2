/*
 * Shows the wallet's transaction history as a list the user can filter. Two effects run once and
 * independently: one loads the main transaction list, and the other loads the wallet ledger and
 * turns its CREDIT entries into Transaction objects. The screen merges both lists newest first,
 * but it waits only on the main fetch, so a failed ledger call just adds no credits. A date window
 * from rangeBounds (set from the overflow menu, or from the date-range dialog through
 * utcDayToLocal) and a credit/debit chip filter the merged list. TxRow then draws each remaining
 * entry using the title, subtitle and credit helpers.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.data.remote.NetworkModule
import com.example.model.Transaction
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Vehicle registration number, matched anywhere in the raw description.
private val VEH_RE = Regex("[A-Z]{2}\\d{1,2}[A-Z]{1,3}\\d{3,4}")

// Money-in = wallet top-ups and refunds get "+"; money-out (debits) get "-".
private fun Transaction.isCreditTx(): Boolean {
    // Uppercasing makes the match case-insensitive; contains lets any type holding TOPUP, such as
    // the "WALLET_TOPUP" built from ledger entries, count as credit, while REFUND must match
    // exactly.
    val t = type.uppercase()
    return t.contains("TOPUP") || t == "REFUND"
}

/**
 * Order matters. Type checks other than BBPS win over description prefixes, and "RC Advanced",
 * "RC Lite" and "RC PDF" must come before the bare "RC" prefix, which would otherwise catch all
 * three.
 */
private fun Transaction.title(): String {
    // The first matching branch wins, so a BBPS entry whose description starts "RC PDF" is titled
    // "RC PDF", while a BBPS entry described "Toll MH12AB1234" reaches the last check, matches the
    // vehicle pattern and becomes "FASTag Recharge".
    val t = type.uppercase()
    val d = description
    return when {
        t == "REFUND" -> "Refund to Wallet"
        t.contains("TOPUP") -> "Wallet Add Money"
        t == "FASTAG" -> "FASTag Recharge"
        t == "DTH" -> "DTH Recharge"
        t == "RECHARGE" -> "Mobile Recharge"
        d.startsWith("Aadhaar PAN Check") -> "Aadhaar-PAN Link Check"
        d.startsWith("PAN Verify") -> "PAN Verification"
        d.startsWith("Voter Verify") -> "Voter ID Verification"
        d.startsWith("UPI Verify") -> "UPI Verification"
        d.startsWith("DL Download") -> "Driving Licence"
        d.startsWith("RC Advanced") -> "RC Advanced"
        d.startsWith("RC Lite") -> "RC Lite"
        d.startsWith("RC PDF") -> "RC PDF"
        d.startsWith("RC") -> "RC Download"
        t == "BBPS" -> {
            // The second argument to contains makes "fastag" match in any letter case.
            if (VEH_RE.containsMatchIn(d) || d.contains("fastag", true))
                "FASTag Recharge" else "Bill Payment"
        }
        else -> "Wallet Debit"
    }
}

/**
 * A registration number found anywhere takes precedence over every description prefix, so "RC Lite
 * MH12AB1234" shows only "MH12AB1234"; otherwise the trimmed remainder after a known prefix is
 * shown, and a blank result makes TxRow hide the subtitle line.
 */
private fun Transaction.subtitle(): String {
    val d = description
    val vehicle = VEH_RE.find(d)?.value
    // Finds the first run of ten digits, so a longer digit run still yields its first ten digits.
    val mobile = Regex("\\d{10}").find(d)?.value
    val t = type.uppercase()
    return when {
        t.contains("TOPUP") -> "via Razorpay"
        t == "REFUND" -> "Failed transaction refund"
        vehicle != null -> vehicle
        d.startsWith("Aadhaar PAN Check") -> "Aadhaar number save nahi hota"
        d.startsWith("PAN Verify") -> "PAN number save nahi hota"
        d.startsWith("Voter Verify") -> "Voter ID number save nahi hota"
        d.startsWith("UPI Verify") -> "UPI ID save nahi hoti"
        d.startsWith("DL Download") -> d.removePrefix("DL Download").trim()
        d.startsWith("RC Advanced") -> d.removePrefix("RC Advanced").trim()
        d.startsWith("RC Lite") -> d.removePrefix("RC Lite").trim()
        d.startsWith("RC PDF") -> d.removePrefix("RC PDF").trim()
        d.startsWith("RC") -> d.removePrefix("RC Download").trim()
        mobile != null -> mobile
        else -> d.take(40)
    }
}

@Composable
private fun TxRow(tx: Transaction) {
    // Uppercasing the status lets "failed", "Failure" and "FAILED" all count as failures; any
    // status other than SUCCESS, FAILURE or FAILED is shown as an amber "Pending".
    val s = tx.status.uppercase()
    val isFail = s == "FAILURE" || s == "FAILED"
    val statusColor = when (s) {
        "SUCCESS" -> Color(0xFF16A34A)
        "FAILURE", "FAILED" -> Color(0xFFDC2626)
        else -> Color(0xFFF59E0B)
    }
    val statusLabel = when (s) {
        "SUCCESS" -> "Success"
        "FAILURE", "FAILED" -> "Failed"
        else -> "Pending"
    }
    val credit = tx.isCreditTx()
    // Failed rows get a gray amount and no sign, so they do not read as money that moved;
    // otherwise credit decides green with "+" or red with "-".
    val amtColor = if (isFail) Color.Gray else if (credit) Color(0xFF16A34A) else Color(0xFFDC2626)
    val sign = if (isFail) "" else if (credit) "+" else "-"
    // Formats epoch milliseconds in the device time zone as day, short month name, year and
    // 12-hour time with AM/PM; Locale.ENGLISH keeps English month names whatever the device
    // language.
    val date = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH).format(Date(tx.timestamp))
    val subtitle = tx.subtitle()
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = Color(0xFFF1F5FF)) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(tx.title(), color = Color(0xFF111827), fontWeight = FontWeight.Bold)
                if (subtitle.isNotBlank()) Text(subtitle, color = Color(0xFF475569), fontSize = 13.sp, maxLines = 1)
                // Show fee breakdown for FASTag recharges: "₹200 + ₹3 service fee"
                if (tx.title() == "FASTag Recharge" && tx.amount - 3.0 >= 100.0) {
                    // The breakdown appears only when the amount is at least 103, so 203.0 shows
                    // "₹200 + ₹3 service fee" and 102.0 shows none; "%.0f" rounds half up, so
                    // 203.50 shows a base of 201.
                    val orig = String.format("%.0f", tx.amount - 3.0)
                    Text("₹$orig + ₹3 service fee", color = Color(0xFF475569), fontSize = 11.sp)
                }
                Text(date, color = Color.Gray, fontSize = 12.sp)
            }
            Column(horizontalAlignment = Alignment.End) {
                // Always two decimals after the sign, so a 50 debit reads "-₹50.00" and a failed
                // 50 row reads "₹50.00".
                Text("$sign₹${String.format("%.2f", tx.amount)}", color = amtColor, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // Explicit debit label, shown only on debits.
                if (sign == "-") {
                    // Because the sign is empty for failed rows, this label appears only on
                    // successful or pending debits.
                    Text("Debited from Acme Wallet", color = Color.Gray, fontSize = 10.sp)
                }
                Text(statusLabel, color = statusColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}


@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryScreen(navController: NavController) {
    // Null means the main fetch has not succeeded yet; this keeps the loading spinner separate
    // from a real empty list.
    var txs by remember { mutableStateOf<List<Transaction>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Credit txns recovered from the wallet ledger
    var ledgerCredits by remember { mutableStateOf<List<Transaction>>(emptyList()) }
    // Range filter: 0=All 1=This month 2=Pichla mahina 3=Is saal 4=Custom (customStart..customEnd)
    var rangeMode by remember { mutableStateOf(0) }
    // Custom range timestamps as LOCAL midnight-aligned ms (rangeMode==4)
    var customStart by remember { mutableStateOf(0L) }
    var customEnd by remember { mutableStateOf(0L) }
    var menuOpen by remember { mutableStateOf(false) }
    var showCal by remember { mutableStateOf(false) }
    // Fetch wallet ledger for CREDIT entries (top-ups/refunds)
    LaunchedEffect(Unit) {
        try {
            // Any exception here, including a network failure, is swallowed, so the screen still
            // works with ledgerCredits left empty.
            val lr = NetworkModule.apiService.getWalletLedger()
            if (lr.isSuccessful && lr.body()?.data != null) {
                // createdAt is UTC
                val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                    timeZone = java.util.TimeZone.getTimeZone("UTC")
                }
                // Only CREDIT entries are kept, and their ids get an "L" prefix. A description
                // containing "top-up" or "topup" in any case becomes WALLET_TOPUP, and every other
                // credit becomes REFUND, which then decides the title, subtitle and "+" sign.
                ledgerCredits = lr.body()!!.data!!
                    .filter { it.type.uppercase() == "CREDIT" }
                    .map { e ->
                        val desc = e.description ?: ""
                        Transaction(
                            id = "L${e.id}",
                            type = if (desc.contains("top-up", true) || desc.contains("topup", true)) "WALLET_TOPUP" else "REFUND",
                            amount = e.amount,
                            status = e.status,
                            timestamp = try {
                                // take(19) keeps just the "yyyy-MM-ddTHH:mm:ss" part and drops any
                                // fraction or zone suffix; a missing or unparsable date becomes 0,
                                // so that entry sorts to the bottom of the list.
                                parser.parse((e.createdAt ?: "").take(19))?.time ?: 0L
                            } catch (_: Exception) { 0L },
                            description = desc
                        )
                    }
            }
        } catch (_: Exception) { /* ledger is best-effort */ }
    }
    LaunchedEffect(Unit) {
        try {
            // A non-success HTTP reply sets an error that includes the status code; because error
            // is checked first when the list is drawn, an error hides everything, ledger credits
            // included.
            val resp = NetworkModule.apiService.getTransactions()
            if (resp.isSuccessful && resp.body()?.data != null) {
                txs = resp.body()!!.data!!.sortedByDescending { it.timestamp }
            } else error = "Could not load history (HTTP ${resp.code()})"
        } catch (e: Exception) {
            error = "Could not load history"
        }
    }

    // The picker state is remembered inside this branch, so it is dropped when the dialog closes
    // and each reopening starts with no selection.
    if (showCal) {
        val cal = rememberDateRangePickerState()
        DatePickerDialog(
            onDismissRequest = { showCal = false },
            confirmButton = {
                TextButton(onClick = {
                    val s = cal.selectedStartDateMillis
                    val e = cal.selectedEndDateMillis
                    if (s != null) {
                        // The picker gives UTC-midnight milliseconds, which are turned into a
                        // local start and end of day; with no end picked the range covers one day,
                        // and with no start nothing changes.
                        customStart = utcDayToLocal(s, false)
                        customEnd = utcDayToLocal(e ?: s, true)
                        rangeMode = 4
                    }
                    showCal = false
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { showCal = false }) { Text("Cancel") } }
        ) { DateRangePicker(state = cal, modifier = Modifier.height(500.dp)) }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("History") },
            navigationIcon = { IconButton(onClick = { navController.popBackStack() }) {
                Icon(Icons.Default.ArrowBack, null) } },
            actions = {
                Box {
                    IconButton(onClick = { menuOpen = true }) {
                        Icon(Icons.Default.MoreVert, null) }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // Each pair is a label and the rangeMode it sets; Custom only opens the
                        // dialog, and rangeMode becomes 4 only when the user presses OK.
                        listOf("Sab (All)" to 0, "Is mahine" to 1, "Pichhla mahina" to 2, "Is saal" to 3)
                            .forEach { (l, v) -> DropdownMenuItem(text = { Text(l) },
                                onClick = { rangeMode = v; menuOpen = false }) }
                        DropdownMenuItem(text = { Text("Custom") },
                            onClick = { menuOpen = false; showCal = true })
                    }
                }
            }) }) { padding ->
        Box(modifier = Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The merge is redone on each recomposition and stays null until the main list
            // arrives, even if ledger credits came in first.
            val all = txs?.let { (it + ledgerCredits).sortedByDescending { t -> t.timestamp } }
            // The chip index follows the order of the labels below: 0 All, 1 Credit, 2 Debit.
            var typeMode by remember { mutableStateOf(0) } // 0=All 1=Credit 2=Debit
            when {
                error != null -> Text(error ?: "", modifier = Modifier.align(Alignment.Center).padding(24.dp), color = Color(0xFFB91C1C))
                all == null   -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                all.isEmpty() -> Text("No transactions yet", modifier = Modifier.align(Alignment.Center), color = Color.Gray)
                else -> LazyColumn(
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Active range chip with clear button
                        if (rangeMode != 0) {
                            item {
                                // The end bound is inclusive, so for "Is mahine" it formats as the
                                // month's last day, not the next month's first day.
                                val b = rangeBounds(rangeMode, customStart, customEnd)
                                val fmt = SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH)
                                val label = when (rangeMode) { 1 -> "Is mahine"; 2 -> "Pichhla mahina"; 3 -> "Is saal"; else -> "Custom" }
                                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                    Text("$label" + if (b != null) ": ${fmt.format(Date(b.first))} - ${fmt.format(Date(b.second))}" else "", fontSize = 13.sp, fontWeight = FontWeight.Medium)
                                    TextButton(onClick = { rangeMode = 0 }) { Text("Clear") }
                                }
                            }
                        }
                        // Credit / Debit type filter
                        item {
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                listOf("All","Credit","Debit").forEachIndexed { i, lbl ->
                                    FilterChip(selected = typeMode == i, onClick = { typeMode = i }, label = { Text(lbl) }) }
                            }
                        }
                        val b = rangeBounds(rangeMode, customStart, customEnd)
                        // An entry must pass both tests; the date window includes both ends, and
                        // when b is null every date passes.
                        val filtered = all.filter { tx ->
                            val typeOk = typeMode == 0 || (typeMode == 1 && tx.isCreditTx()) || (typeMode == 2 && !tx.isCreditTx())
                            val dateOk = b == null || tx.timestamp in b.first..b.second
                            typeOk && dateOk
                        }
                        // The chip rows stay above this message, so the user can still change or
                        // clear the filters.
                        if (filtered.isEmpty()) item { Text("No transactions in this range") }
                        items(filtered) { tx -> TxRow(tx) }
                    }
            }
        }
    }
}

// Calendar date (UTC midnight) -> local midnight ms. endOfDay -> 23:59:59.999.
private fun utcDayToLocal(ms: Long, endOfDay: Boolean): Long {
    // Reads year, month and day in UTC and rebuilds that same calendar day at local midnight; in
    // UTC+5:30 the result is 5.5 hours earlier in epoch milliseconds than the picker's value.
    val u = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")).apply { timeInMillis = ms }
    val l = java.util.Calendar.getInstance().apply {
        // clear() resets every field, milliseconds included, so the result is exactly midnight.
        clear()
        set(u.get(java.util.Calendar.YEAR), u.get(java.util.Calendar.MONTH), u.get(java.util.Calendar.DAY_OF_MONTH), 0, 0, 0)
    }
    // Adding a whole calendar day and stepping back 1 ms gives 23:59:59.999, even on days that are
    // not 24 hours long.
    return if (endOfDay) { l.add(java.util.Calendar.DATE, 1); l.timeInMillis - 1 } else l.timeInMillis
}

// Returns (startMs,endMs) window for the active range filter, or null for All.
private fun rangeBounds(rangeMode: Int, customStart: Long, customEnd: Long): Pair<Long, Long>? {
    if (rangeMode == 0) return null
    if (rangeMode == 4) return customStart to customEnd
    // Starts from the current local time, and the next two lines truncate it to today's local
    // midnight.
    val c = java.util.Calendar.getInstance()
    c.set(java.util.Calendar.HOUR_OF_DAY, 0); c.set(java.util.Calendar.MINUTE, 0)
    c.set(java.util.Calendar.SECOND, 0); c.set(java.util.Calendar.MILLISECOND, 0)
    when (rangeMode) {
        1 -> { // This month
            c.set(java.util.Calendar.DAY_OF_MONTH, 1)
            // From the 1st at 00:00, adding a month lands on the next month's 1st; subtracting 1
            // ms gives the last instant of this month.
            val s = c.timeInMillis; c.add(java.util.Calendar.MONTH, 1); return s to (c.timeInMillis - 1)
        }
        2 -> { // Pichhla mahina
            c.set(java.util.Calendar.DAY_OF_MONTH, 1)
            // The end is 1 ms before this month began; stepping back one month gives the previous
            // month's start, and in January Calendar rolls back to December of the previous year.
            val end = c.timeInMillis - 1; c.add(java.util.Calendar.MONTH, -1); return c.timeInMillis to end
        }
        else -> { // Is saal (3)
            // Any rangeMode other than 0, 1, 2 or 4 falls here and yields the current calendar
            // year, from the first day at 00:00 up to the last millisecond of the year.
            c.set(java.util.Calendar.DAY_OF_YEAR, 1)
            val s = c.timeInMillis; c.add(java.util.Calendar.YEAR, 1); return s to (c.timeInMillis - 1)
        }
    }
}
