package com.example.ui.screens

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private fun readIndex(state: MutableState<Int>): Int = state.value
private fun writeIndex(state: MutableState<Int>, v: Int) { state.value = v }
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun readText(state: MutableState<String>): String = state.value
private fun readPage(state: MutableState<Int>): Int = state.value
private fun writePage(state: MutableState<Int>, v: Int) { state.value = v }
private fun readSubmitted(state: MutableState<Boolean>): Boolean = state.value
private fun writeSubmitted(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun readNote(state: MutableState<String>): String = state.value
private fun readAmount(state: MutableState<Double>): Double = state.value
private fun writeAmount(state: MutableState<Double>, v: Double) { state.value = v }
private fun readBalance(state: MutableState<Double>): Double = state.value
private fun writeBalance(state: MutableState<Double>, v: Double) { state.value = v }
private fun readDetails(state: MutableState<JSONObject>): JSONObject = state.value
private fun readBanks(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value
private fun readMethod(state: MutableState<String>): String = state.value
private fun readUpiId(state: MutableState<String>): String = state.value
private fun readHolderName(state: MutableState<String>): String = state.value
private fun readAccountNumber(state: MutableState<String>): String = state.value
private fun readConfirmAccountNumber(state: MutableState<String>): String = state.value
private fun readIfsc(state: MutableState<String>): String = state.value
private fun readChequeUri(state: MutableState<Uri?>): Uri? = state.value
private fun readChequeName(state: MutableState<String>): String = state.value
private fun readBusy(state: MutableState<Boolean>): Boolean = state.value
private fun writeBusy(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun readStatus(state: MutableState<String>): String = state.value
private fun readDone(state: MutableState<Boolean>): Boolean = state.value
private fun writeDone(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun readResult(state: MutableState<Pair<Boolean, String>?>): Pair<Boolean, String>? = state.value

// Stores the picked file and resolves its display name, falling back to "cheque".
private fun onChequePicked(
    context: Context,
    uriState: MutableState<Uri?>,
    nameState: MutableState<String>,
    uri: Uri?,
) {
    // A null uri leaves the previous file and name unchanged.
    if (uri == null) return
    uriState.value = uri
    val name = try {
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val col = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // A missing column or empty cursor gives null, which falls back to "cheque" just like
            // a failed query.
            if (cursor.moveToFirst() && col >= 0) cursor.getString(col) else null
        } ?: "cheque"
    } catch (e: Exception) {
        "cheque"
    }
    nameState.value = name
}

/**
 * Returns the message for the first failing rule, or an empty string when every check passes. Any
 * method other than "UPI" is checked as a bank transfer.
 */
private fun validate(
    method: MutableState<String>,
    upi: MutableState<String>,
    name: MutableState<String>,
    acc: MutableState<String>,
    confirm: MutableState<String>,
    ifsc: MutableState<String>,
    cheque: MutableState<Uri?>,
): String {
    if (readMethod(method) == "UPI") {
        // The part before @ is 2 to 64 letters, digits, dots, underscores or hyphens. The part
        // after starts with a letter and is 2 to 32 characters, as in "name@bank".
        if (!Regex("^[a-zA-Z0-9._-]{2,64}@[a-zA-Z][a-zA-Z0-9]{1,31}$")
                .matches(readUpiId(upi).trim())
        ) return "UPI ID is not valid. Example: name@bank"
    } else {
        // The name must start with a letter and be 3 to 60 characters after trimming.
        if (!Regex("^[A-Za-z][A-Za-z .'-]{2,59}$").matches(readHolderName(name).trim())) {
            return "Enter a valid account holder name (letters only)."
        }
        if (!Regex("^[0-9]{9,18}$").matches(readAccountNumber(acc).trim())) {
            return "Account number is not valid (9 to 18 digits)."
        }
        // Both sides are trimmed first, so "123456789 " matches "123456789".
        if (readAccountNumber(acc).trim() != readConfirmAccountNumber(confirm).trim()) {
            return "Both account numbers do not match."
        }
        // Four letters, a literal zero, then six letters or digits, giving 11 characters, as in
        // "SBIN0001234".
        if (!Regex("^[A-Za-z]{4}0[A-Za-z0-9]{6}$").matches(readIfsc(ifsc).trim())) {
            return "IFSC code is not valid. Example: SBIN0001234"
        }
    }
    // The cheque check runs after either branch, so a UPI payout also fails without an upload.
    if (readChequeUri(cheque) == null) return "Upload a photo or PDF of your cancelled cheque."
    return ""
}

/**
 * There is no lower bound, so the index can go below zero.
 */
private fun decrementIndex(state: MutableState<Int>) { writeIndex(state, readIndex(state) - 1) }
