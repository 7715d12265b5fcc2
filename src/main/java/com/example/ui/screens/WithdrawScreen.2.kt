package com.example.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.example.data.remote.NetworkModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** One withdrawal request. */
data class WithdrawRequest(
    val _id: String? = null,
    val id: String? = null,
    val amount: Double? = 0.0,
    val availableBalance: Double? = 0.0,
    val payoutType: String? = null,
    val upiId: String? = null,
    val accountHolder: String? = null,
    val accountNumber: String? = null,
    val ifsc: String? = null,
    val chequeName: String? = null,
    val status: String? = null,
    val rejectionReason: String? = null,
    val createdAt: String? = null,
    val processedAt: String? = null
) {
    /**
     * Prefers _id over id, and is empty when both are null.
     */
    val reqId: String get() = _id ?: id ?: ""
    /**
     * Uses the last six characters of the id, uppercased, so "65f1a2b3c4d5" gives "RZOB3C4D5".
     * Shorter ids are used whole, and an empty id gives just "RZO".
     */
    val referenceNo: String get() = "RZO" + (if (reqId.length > 6) reqId.takeLast(6).uppercase() else reqId.uppercase())
    val isUpi: Boolean get() = (payoutType ?: "").equals("UPI", ignoreCase = true)
    val failed: Boolean get() {
        val s = (status ?: "").lowercase()
        return s == "rejected" || s == "failed" || s == "cancelled" || s == "refunded"
    }
    val processed: Boolean get() {
        val s = (status ?: "").lowercase()
        return s == "processed" || s == "approved" || s == "completed" || s == "settled"
    }
    val statusLabel: String get() {
        val s = (status ?: "").lowercase()
        // Failed is checked before processed. A null or empty status reads as "Processing", and
        // any other status only has its first letter capitalised, so "on_hold" shows as "On_hold".
        return when {
            failed -> "Failed"
            processed -> "Processed"
            s == "processing" || s == "pending" -> "Processing"
            (status ?: "").isEmpty() -> "Processing"
            else -> status!!.replaceFirstChar { it.uppercase() }
        }
    }
}

data class WithdrawSummary(
    val todayUtilization: Double? = 0.0,
    val totalWithdrawn: Double? = 0.0,
    val availableBalance: Double? = 0.0,
    val dailyLimit: Double? = 0.0,
    val minAmount: Double? = 0.0,
    val pending: List<WithdrawRequest>? = null
) {
    /**
     * Clamped at zero: a limit of 50000 with 60000 used gives 0, not -10000.
     */
    val dailyRemaining: Double get() = maxOf(0.0, (dailyLimit ?: 0.0) - (todayUtilization ?: 0.0))
}

data class WithdrawConfig(
    val minAmount: Double? = 0.0,
    val dailyLimit: Double? = 0.0
)

data class WithdrawMyData(
    val summary: WithdrawSummary? = null,
    val history: List<WithdrawRequest>? = null
)

data class WithdrawMyResponse(
    val success: Boolean? = false,
    val message: String? = null,
    val data: WithdrawMyData? = null
)

data class WithdrawConfigResponse(
    val success: Boolean? = false,
    val data: WithdrawConfig? = null
)

private fun doSubmit(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    context: Context,
    chequeUri: MutableState<Uri?>,
    result: MutableState<Pair<Boolean, String>>,
    payType: MutableState<String>,
    upi: MutableState<String>,
    holder: MutableState<String>,
    acct: MutableState<String>,
    ifsc: MutableState<String>,
    step: MutableState<Int>,
    acct2: MutableState<String>,
    chequeName: MutableState<String>,
    consent: MutableState<Boolean>,
    refreshKey: MutableState<Int>
) {
    /**
     * Set at once, before the coroutine starts, so busy is already true when this call returns.
     * The finally block clears it on every path.
     */
    busy.value = true
    scope.launch {
        try {
            val uri = chequeUri.value
            if (uri == null) { result.value = false to "Cheque file not found."; busy.value = false; return@launch }
            val bytes = withContext(Dispatchers.IO) { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }
            if (bytes == null || bytes.isEmpty()) { result.value = false to "Could not read the cheque file."; busy.value = false; return@launch }
            // 5 * 1024 * 1024 is 5,242,880 bytes. The check runs only after the whole file has
            // been read into memory.
            if (bytes.size > 5 * 1024 * 1024) { result.value = false to "Cheque file is larger than 5 MB. Choose a smaller photo."; busy.value = false; return@launch }
            val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
            val fd = ArrayList<MultipartBody.Part>()
            fd.add(MultipartBody.Part.createFormData("payoutType", payType.value))
            fd.add(MultipartBody.Part.createFormData("consent", "true"))
            // This match is exact and case-sensitive, unlike isUpi. Any other payout type sends
            // the bank fields.
            if (payType.value == "UPI") fd.add(MultipartBody.Part.createFormData("upiId", upi.value.trim()))
            else {
                fd.add(MultipartBody.Part.createFormData("accountHolder", holder.value.trim()))
                fd.add(MultipartBody.Part.createFormData("accountNumber", acct.value.trim()))
                fd.add(MultipartBody.Part.createFormData("ifsc", ifsc.value.trim().uppercase()))
            }
            // The cheque is always attached, for UPI as well, under the fixed filename "cheque".
            fd.add(MultipartBody.Part.createFormData("cheque", "cheque", bytes.toRequestBody(mime.toMediaTypeOrNull())))
            val resp = NetworkModule.apiService.withdrawRequest(fd)
            val body = wdBody(resp)
            // A body that is not valid JSON counts as a failed submission.
            if (resp.isSuccessful && try { JSONObject(body).optBoolean("success") } catch (e: Exception) { false }) {
                result.value = true to wdMsg(body, "Request submitted.")
                // The form is cleared only on success, and refreshKey changes so anything keyed on
                // it runs again.
                step.value = 0; upi.value = ""; holder.value = ""; acct.value = ""; acct2.value = ""; ifsc.value = ""
                chequeUri.value = null; chequeName.value = ""
                consent.value = false
                refreshKey.value++
            } else { result.value = false to wdMsg(body, "Request could not be submitted (HTTP ${resp.code()}).") }
        } catch (e: Exception) { result.value = false to "Network or server problem. Please try again." }
        finally { busy.value = false }
    }
}


@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun withdrawTopBar(step: MutableState<Int>, controller: NavController) {
  TopAppBar(
      title = { Text(if (step.value == 0) "Wallet Withdraw" else if (step.value == 1) "Withdraw Details" else "Review & Submit") },
      navigationIcon = {
          val onBack = remember(controller) { { if (step.value > 0) step.value = step.value - 1 else controller.popBackStack() } }
          IconButton(onClick = { onBack() }) { Icon(Icons.Filled.ArrowBack, "Back") }
      })
}
