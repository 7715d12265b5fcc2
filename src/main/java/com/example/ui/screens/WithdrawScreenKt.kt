package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

// Card body that sums up the withdrawal before it is submitted.
@Composable
private fun ColumnScope.CardContent(
    state: MutableState<Double>,
    state1: MutableState<String>,
    state2: MutableState<String>,
    state3: MutableState<String>,
    state4: MutableState<String>,
    state5: MutableState<String>,
    state6: MutableState<String>,
    state7: MutableState<String>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(text = "Amount to withdraw", color = Color.Gray, fontSize = 13.sp)
        Text(
            text = "₹" + wdMoney(readAmount(state)),
            color = Color(0xFF0B57D0),
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold
        )
        // A blank or whitespace-only KYC name hides the line instead of showing an empty label.
        if (readKycName(state1).isNotBlank()) {
            Text(text = "KYC name: " + readKycName(state1))
        }
        // Only the exact string "UPI" takes this branch. Any other value, including blank or
        // "upi", shows the bank account lines.
        if (readPaymentMethod(state2) == "UPI") {
            Text(text = "UPI ID: " + readUpiId(state3).trim())
        } else {
            Text(text = "Account holder: " + readAccountHolder(state4).trim())
            // Trimming comes before takeLast(4) so surrounding spaces don't take the place of
            // digits: " 123456789 " shows "****6789". A value shorter than four characters is
            // shown whole.
            Text(text = "Account: ****" + readAccountNumber(state5).trim().takeLast(4))
            Text(text = "IFSC: " + readIfsc(state6).trim())
        }
        Text(text = "Cheque: " + readCheque(state7))
    }
}

/**
 * The checked value is written straight into the submitting flag.
 */
private fun onCheckedChange(state: MutableState<Boolean>, checked: Boolean) {
    setSubmitting(state, checked)
}

// The request is only sent after the MPIN has been entered.
private fun onSubmitClick(
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    context: Context,
    state1: MutableState<*>,
    state2: MutableState<*>,
    state3: MutableState<*>,
    state4: MutableState<*>,
    state5: MutableState<*>,
    state6: MutableState<*>,
    state7: MutableState<*>,
    state8: MutableState<*>,
    state9: MutableState<*>,
    state10: MutableState<*>,
    state11: MutableState<*>,
    state12: MutableState<*>
) {
    // doSubmit runs only inside the callback handed to PinGate.ask, so this click never submits
    // anything by itself.
    PinGate.ask {
        doSubmit(scope, state, context, state1, state2, state3, state4, state5, state6, state7, state8, state9, state10, state11, state12)
    }
}

@Composable
private fun RowScope.SubmitLabel(state: MutableState<Boolean>) {
    // The label follows the submitting flag and changes whenever it recomposes.
    Text(
        text = if (isSubmitting(state)) "Submitting..." else "Submit (MPIN required)"
    )
}

// Clears the shown result.
private fun onResultDismiss(state: MutableState<Pair<Boolean, String>?>) {
    setResult66(state, null)
}

@Composable
private fun ResultText(pair: Pair<Boolean, String>) {
    // The first element is the success flag, and the second is the message that ResultDetail
    // shows.
    Text(text = if (pair.first) "Request submitted" else "Not submitted")
}

@Composable
private fun ResultDetail(pair: Pair<Boolean, String>) {
    Text(text = pair.second)
}

@Composable
private fun DismissButton(state: MutableState<Pair<Boolean, String>?>) {
    // remember keeps one lambda across recompositions, so TextButton gets the same onClick each
    // time. It captures the state passed in on first composition.
    val allowed = remember { { setResult66(state, null) } }
    TextButton(onClick = allowed) { Text(text = "OK") }
}

private fun setText9(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setText18(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAccountJson27(state: MutableState<org.json.JSONObject>, value: org.json.JSONObject) {
    state.value = value
}

private fun setAccountList30(state: MutableState<List<org.json.JSONObject>>, value: List<org.json.JSONObject>) {
    state.value = value
}

private fun setText33(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setText36(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setText39(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setText42(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setText45(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setText48(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setUri51(state: MutableState<android.net.Uri?>, value: android.net.Uri?) {
    state.value = value
}

private fun setText54(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setText60(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setResult66(state: MutableState<Pair<Boolean, String>?>, value: Pair<Boolean, String>?) {
    state.value = value
}
