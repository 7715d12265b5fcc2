package com.example.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Withdraw screen helpers: the card showing one withdrawal's amount, status,
// date and UTR or rejection reason, plus the input, picker and submit callbacks.

@Composable
private fun ColumnScope.WithdrawItemContent(item: JSONObject, status: String, statusColor: Color) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("₹${wdMoney(item.optDouble("amount", 0.0))}", fontWeight = FontWeight.Bold)
            // Any status other than PAID or REJECTED, including an empty one, shows as Pending.
            Text(when (status) { "PAID" -> "Paid"; "REJECTED" -> "Rejected"; else -> "Pending" }, color = statusColor, fontWeight = FontWeight.Bold)
        }
        // Shows only the first ten characters of createdAt; a missing key shows an empty line.
        Text(item.optString("createdAt").take(10), color = Color.Gray, fontSize = 12.sp)
        // optString yields the text "null" for JSON nulls, so that value is skipped as well
        item.optString("utr").takeIf { status == "PAID" && it.isNotBlank() && it != "null" }?.let { Text("UTR: $it", fontSize = 13.sp) }
        // The reason appears only on rejected items, and a JSON null is skipped as with the UTR.
        item.optString("rejectReason").takeIf { status == "REJECTED" && it.isNotBlank() && it != "null" }?.let { Text("Reason: $it", color = Color(0xFFDC2626), fontSize = 13.sp) }
    }
}

private fun selectUpi(methodState: MutableState<String>, messageState: MutableState<String>) {
// Switching method clears any earlier error message.
setMethod(methodState, "UPI")
setMessage(messageState, "")
}

private fun selectBank(methodState: MutableState<String>, messageState: MutableState<String>) {
setMethod(methodState, "BANK")
setMessage(messageState, "")
}

private fun onTrimmedInput(state: MutableState<String>, value: String) {
setTrimmedField(state, value.trim())
}

private fun onRawInput(state: MutableState<String>, value: String) {
setRawField(state, value)
}

private fun onAccountDigitsInput(state: MutableState<String>, value: String) {
// Keeps digits only and at most 18, so a pasted "12 34-56" becomes "123456".
setAccountNumber(state, value.filter { it.isDigit() }.take(18))
}

private fun onConfirmDigitsInput(state: MutableState<String>, value: String) {
setConfirmAccountNumber(state, value.filter { it.isDigit() }.take(18))
}

private fun onIfscInput(state: MutableState<String>, value: String) {
// Uppercases first, then keeps letters and digits up to 11, so "ab 12" becomes "AB12".
setIfsc(state, value.uppercase().filter { it.isLetterOrDigit() }.take(11))
}

private fun launchFilePicker(launcher: ManagedActivityResultLauncher<Array<String>, Uri?>) {
// The picker offers only JPEG, PNG and PDF files.
launcher.launch(arrayOf("image/jpeg", "image/png", "application/pdf"))
}

@Composable
private fun RowScope.ChequeButtonLabel(uriState: MutableState<Uri?>, nameState: MutableState<String>) {
Text(if (chequeUri(uriState) == null) "Choose cheque photo / PDF" else "Change: ${chequeName(nameState)}")
}

/**
 * An empty string from validateForm means the form passed; any other value is the error text
 * shown, and the screen stays on its current step.
 */
private fun submitWithdrawal(methodState: MutableState<String>, nameState: MutableState<String>, detailState: MutableState<String>, accountState: MutableState<String>, confirmState: MutableState<String>, ifscState: MutableState<String>, chequeState: MutableState<Uri?>, messageState: MutableState<String>, stepState: MutableState<Int>) {
val value = validateForm(methodState, nameState, detailState, accountState, confirmState, ifscState, chequeState)
if (value.isEmpty()) {
setMessage(messageState, "")
setScreenStep(stepState, 2)
} else {
setMessage(messageState, value)
}
}
