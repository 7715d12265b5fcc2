/*
 * Drives a three-step wallet withdrawal flow in Jetpack Compose. Step 0 shows the balance, the KYC
 * notice, any open request and past requests. Step 1 is a payout form for UPI or bank details plus
 * a cancelled-cheque file, and step 2 is a review that submits a multipart request. All screen
 * state lives in MutableState holders created in WithdrawScreen and handed by reference to small
 * helpers that read or write .value directly. A LaunchedEffect keyed on reloadKey loads the server
 * state, and a successful submit clears the form and bumps reloadKey so the data reloads. The step
 * counter picks the rendered branch and the top bar title, and the back arrow lowers it before
 * leaving the screen.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableState
import org.json.JSONObject
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.example.data.remote.NetworkModule
import kotlinx.coroutines.CoroutineScope
import java.util.Locale
import okhttp3.ResponseBody
import retrofit2.Response
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.navigation.Screen
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.LaunchedEffect

/**
 * Each accessor below only reads or writes .value. A read made during composition subscribes that
 * composable to the state, so later writes recompose it.
 */
private fun readIndex(state: MutableState<Int>): Int = state.value
private fun writeIndex(state: MutableState<Int>, v: Int) { state.value = v }
private fun writeFlag(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun readText(state: MutableState<String>): String = state.value
private fun readAmount(state: MutableState<Double>): Double = state.value
private fun readMethod(state: MutableState<String>): String = state.value
private fun readUpiId(state: MutableState<String>): String = state.value
private fun readHolderName(state: MutableState<String>): String = state.value
private fun readAccountNumber(state: MutableState<String>): String = state.value
private fun readConfirmAccountNumber(state: MutableState<String>): String = state.value
private fun readIfsc(state: MutableState<String>): String = state.value
private fun readChequeUri(state: MutableState<Uri?>): Uri? = state.value
private fun readResult(state: MutableState<Pair<Boolean, String>?>): Pair<Boolean, String>? = state.value

// Stores the picked file and resolves its display name, falling back to "cheque".
private fun onChequePicked(
    context: Context,
    uriState: MutableState<Uri?>,
    nameState: MutableState<String>,
    uri: Uri?,
) {
    // A null uri arrives when the picker closes without a choice. Returning here keeps any earlier
    // file and name as they were.
    if (uri == null) return
    uriState.value = uri
    // The name comes from the provider's DISPLAY_NAME column. A null cursor, an empty cursor, a
    // missing column (index -1), a null value or any thrown exception all end in "cheque". use
    // closes the cursor on every path.
    val name = try {
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val col = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (cursor.moveToFirst() && col >= 0) cursor.getString(col) else null
        } ?: "cheque"
    } catch (e: Exception) {
        "cheque"
    }
    nameState.value = name
}

/**
 * Returns the message of the first failing rule, or an empty string when every rule passes;
 * callers treat empty as valid. Only the fields of the chosen method are checked, and the cheque
 * is required for both methods. Values are trimmed before matching, so spaces at either end never
 * fail a rule.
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
        // The part before @ is 2 to 64 letters, digits, dots, underscores or hyphens; after it
        // come a letter and 1 to 31 letters or digits. For example, "ab@x1" passes, while "a@bank"
        // fails because the first part has only one character.
        if (!Regex("^[a-zA-Z0-9._-]{2,64}@[a-zA-Z][a-zA-Z0-9]{1,31}$")
                .matches(readUpiId(upi).trim())
        ) return "UPI ID is not valid. Example: name@bank"
    } else {
        // The name is a leading letter followed by 2 to 59 letters, spaces, dots, apostrophes or
        // hyphens, so it is 3 to 60 characters long. Any digit fails it.
        if (!Regex("^[A-Za-z][A-Za-z .'-]{2,59}$").matches(readHolderName(name).trim())) {
            return "Enter a valid account holder name (letters only)."
        }
        // The number must be 9 to 18 digits only. The input handler already strips non-digits and
        // caps the length at 18, so in practice this mostly rejects numbers shorter than 9 digits.
        if (!Regex("^[0-9]{9,18}$").matches(readAccountNumber(acc).trim())) {
            return "Account number is not valid (9 to 18 digits)."
        }
        // Runs only after the first number passed its format check. Both values are compared after
        // trimming, so the fields must hold exactly the same digits.
        if (readAccountNumber(acc).trim() != readConfirmAccountNumber(confirm).trim()) {
            return "Both account numbers do not match."
        }
        // The code is four letters, a literal zero, then six letters or digits, 11 characters in
        // all. "SBIN0001234" passes, while "SBIN1001234" fails on the fifth character. Lowercase
        // letters match here; the code is uppercased only when sent.
        if (!Regex("^[A-Za-z]{4}0[A-Za-z0-9]{6}$").matches(readIfsc(ifsc).trim())) {
            return "IFSC code is not valid. Example: SBIN0001234"
        }
    }
    // This check comes last, so a field error shows before the missing-cheque message.
    if (readChequeUri(cheque) == null) return "Upload a photo or PDF of your cancelled cheque."
    return ""
}

/**
 * Lowers the counter by one with no lower bound, so callers must check the current value first.
 */
private fun decrementIndex(state: MutableState<Int>) { writeIndex(state, readIndex(state) - 1) }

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
     * Prefers _id, then id, then an empty string, so reqId is never null.
     */
    val reqId: String get() = _id ?: id ?: ""
    /**
     * Keeps at most the last six characters, uppercased, after the fixed prefix. For example,
     * reqId "abc123xyz" gives "RZO123XYZ". An id of six characters or fewer is used whole, so an
     * empty id gives just "RZO".
     */
    val referenceNo: String get() = "RZO" + (if (reqId.length > 6) reqId.takeLast(6).uppercase() else reqId.uppercase())
    /**
     * The match ignores case, so "upi" and "Upi" both count as UPI. A null type is not UPI.
     */
    val isUpi: Boolean get() = (payoutType ?: "").equals("UPI", ignoreCase = true)
    val failed: Boolean get() {
        // The status is lowercased before comparing, so "REJECTED" and "rejected" both count as
        // failed; a null status matches none of these.
        val s = (status ?: "").lowercase()
        return s == "rejected" || s == "failed" || s == "cancelled" || s == "refunded"
    }
    val processed: Boolean get() {
        val s = (status ?: "").lowercase()
        return s == "processed" || s == "approved" || s == "completed" || s == "settled"
    }
    /**
     * Failure wins over processed. After that, "processing", "pending" and an empty or null status
     * all read as Processing. Any other value is shown with its first character uppercased, so
     * "on_hold" becomes "On_hold". The !! is reached only when the status is non-empty.
     */
    val statusLabel: String get() {
        val s = (status ?: "").lowercase()
        return when {
            failed -> "Failed"
            processed -> "Processed"
            s == "processing" || s == "pending" -> "Processing"
            (status ?: "").isEmpty() -> "Processing"
            else -> status!!.replaceFirstChar { it.uppercase() }
        }
    }
}

/**
 * Every field is nullable with a default, and dailyRemaining treats a null number as zero.
 */
data class WithdrawSummary(
    val todayUtilization: Double? = 0.0,
    val totalWithdrawn: Double? = 0.0,
    val availableBalance: Double? = 0.0,
    val dailyLimit: Double? = 0.0,
    val minAmount: Double? = 0.0,
    val pending: List<WithdrawRequest>? = null
) {
    /**
     * Never negative. With a limit of 50000 and 12000 used it gives 38000; with 60000 used it
     * gives 0.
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

/**
 * The reply envelope holds a success flag, an optional message and a nested data payload, each
 * nullable.
 */
data class WithdrawMyResponse(
    val success: Boolean? = false,
    val message: String? = null,
    val data: WithdrawMyData? = null
)

data class WithdrawConfigResponse(
    val success: Boolean? = false,
    val data: WithdrawConfig? = null
)

/**
 * Starts the upload on the given scope and reports through result. busy is set before launch so
 * the submit button disables at once, and the finally block clears it whatever happens. The states
 * passed in are the screen's own, so a success here resets the visible form.
 */
private fun doSubmit(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    context: Context,
    chequeUri: MutableState<Uri?>,
    result: MutableState<Pair<Boolean, String>?>,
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
    busy.value = true
    scope.launch {
        try {
            val uri = chequeUri.value
            // Each early exit writes its own failure message and clears busy; the finally block
            // clears it as well.
            if (uri == null) { result.value = false to "Cheque file not found."; busy.value = false; return@launch }
            // The whole file is read into memory on the IO dispatcher, off the main thread. A null
            // stream from openInputStream and an empty file both fail the next check.
            val bytes = withContext(Dispatchers.IO) { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }
            if (bytes == null || bytes.isEmpty()) { result.value = false to "Could not read the cheque file."; busy.value = false; return@launch }
            // The limit is 5 × 1024 × 1024 = 5,242,880 bytes. It is checked after reading, so an
            // oversized file is read in full before it is refused.
            if (bytes.size > 5 * 1024 * 1024) { result.value = false to "Cheque file is larger than 5 MB. Choose a smaller photo."; busy.value = false; return@launch }
            // The provider's reported type, or a generic binary type when it reports none, becomes
            // the media type of the cheque part.
            val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
            val fd = ArrayList<MultipartBody.Part>()
            fd.add(MultipartBody.Part.createFormData("payoutType", payType.value))
            // consent is always sent as "true". The button that leads here is enabled only while
            // the terms box is checked.
            fd.add(MultipartBody.Part.createFormData("consent", "true"))
            // Only the chosen method's fields are sent, trimmed. The IFSC is uppercased because
            // validation lets lowercase letters through.
            if (payType.value == "UPI") fd.add(MultipartBody.Part.createFormData("upiId", upi.value.trim()))
            else {
                fd.add(MultipartBody.Part.createFormData("accountHolder", holder.value.trim()))
                fd.add(MultipartBody.Part.createFormData("accountNumber", acct.value.trim()))
                fd.add(MultipartBody.Part.createFormData("ifsc", ifsc.value.trim().uppercase()))
            }
            // The file part's filename is always "cheque", whatever the picked file's display name
            // was.
            fd.add(MultipartBody.Part.createFormData("cheque", "cheque", bytes.toRequestBody(mime.toMediaTypeOrNull())))
            // The call suspends inside this coroutine. Any thrown exception lands in the catch
            // below and shows the generic network message.
            val resp = NetworkModule.apiService.withdrawRequest(fd)
            val body = wdBody(resp)
            // A body that is not valid JSON counts as a failed submission.
            if (resp.isSuccessful && try { JSONObject(body).optBoolean("success") } catch (e: Exception) { false }) {
                // The server's message is shown in place of the fixed text when the reply carries
                // one.
                result.value = true to wdMsg(body, "Request submitted.")
                // Returns to the overview and clears every form field and the cheque; the chosen
                // method stays as it was. Bumping refreshKey reruns the screen's loader, so the
                // new open request and balance appear.
                step.value = 0; upi.value = ""; holder.value = ""; acct.value = ""; acct2.value = ""; ifsc.value = ""
                chequeUri.value = null; chequeName.value = ""
                consent.value = false
                refreshKey.value++
            } else { result.value = false to wdMsg(body, "Request could not be submitted (HTTP ${resp.code()}).") }
        } catch (e: Exception) { result.value = false to "Network or server problem. Please try again." }
        finally { busy.value = false }
    }
}


/**
 * The opt-in is needed because TopAppBar is marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun withdrawTopBar(step: MutableState<Int>, controller: NavController) {
  // The title follows the step: 0, then 1, then anything higher. The back action reads step when
  // clicked, not when remembered, so one lambda per controller stays current. Above step 0 it goes
  // back one step; at step 0 it pops this screen.
  TopAppBar(
      title = { Text(if (step.value == 0) "Wallet Withdraw" else if (step.value == 1) "Withdraw Details" else "Review & Submit") },
      navigationIcon = {
          val onBack = remember(controller) { { if (step.value > 0) step.value = step.value - 1 else controller.popBackStack() } }
          IconButton(onClick = { onBack() }) { Icon(Icons.Filled.ArrowBack, "Back") }
      })
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WithdrawScreen(navController: NavController, modifier: Modifier = Modifier) {
    // Each holder from here down survives recomposition but not leaving the screen. The helpers
    // below receive these same objects and write into them.
    val loading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf("") }

    // Changing this value restarts the LaunchedEffect below; Retry and a successful submit both
    // reload this way.
    val reloadKey = remember { mutableStateOf(0) }
    // The outcome of the last submit: (success, message); null when none is shown.
    val result = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // 0 is the overview, 1 the details form and 2 the review. The back arrow lowers it.
    val step = remember { mutableStateOf(0) }

    // Set true only after a load parsed a data object. Until then Continue stays disabled.
    val balanceReady = remember { mutableStateOf(false) }
    val balance = remember { mutableStateOf(0.0) }
    val minimumBalance = remember { mutableStateOf(0.0) }

    // Holds the open request as raw JSON. While it is non-null, Continue is disabled and the
    // in-progress card shows.
    val activeRequest = remember { mutableStateOf<JSONObject?>(null) }
    val history = remember { mutableStateOf<List<JSONObject>>(emptyList()) }

    // The payout method is "UPI" or "BANK". validate and doSubmit compare against these exact
    // strings.
    val method = remember { mutableStateOf("UPI") }
    val upiId = remember { mutableStateOf("") }
    val holderName = remember { mutableStateOf("") }
    val accountNumber = remember { mutableStateOf("") }
    val confirmAccount = remember { mutableStateOf("") }
    val ifsc = remember { mutableStateOf("") }
    val chequeUri = remember { mutableStateOf<Uri?>(null) }
    val chequeName = remember { mutableStateOf("") }

    // userName feeds the KYC name line on the review card, which is skipped while it is blank.
    val userName = remember { mutableStateOf("") }
    val userId = remember { mutableStateOf("") }
    // False shows the KYC notice; the server refuses a request without KYC.
    val kycVerified = remember { mutableStateOf(true) }

    // Gates the Submit button. It is passed to doSubmit as consent and reset to false after a
    // successful submit.
    val termsAccepted = remember { mutableStateOf(false) }

    val formError = remember { mutableStateOf("") }
    val submitting = remember { mutableStateOf(false) }

    // Coroutines from this scope are cancelled when the screen leaves composition, and that
    // includes an upload in flight.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // OpenDocument takes an array of MIME types and returns a Uri, or null when the picker is
    // cancelled. The result goes to onChequePicked.
    val chequeLauncher =
            rememberLauncherForActivityResult(
                    contract = ActivityResultContracts.OpenDocument(),
                    onResult = { uri -> onChequePicked(context, chequeUri, chequeName, uri) }
            )

    // Loads the balance, minimum, KYC flag, any open request and past requests; runs again
    // whenever reloadKey changes.
    LaunchedEffect(reloadKey.value) {
        // Shows the spinner and clears the old error before each load, so Retry never shows a
        // stale message.
        loading.value = true
        errorMessage.value = ""
        try {
            val resp = NetworkModule.apiService.getWithdrawStatus()
            val body = wdBody(resp)
            // data is null on a non-2xx reply, on text that is not JSON, or when the data key is
            // missing. Each of these shows the error view with the server's message, or a message
            // with the HTTP code.
            val data = if (resp.isSuccessful) try { JSONObject(body).optJSONObject("data") } catch (e: Exception) { null } else null
            if (data == null) errorMessage.value = wdMsg(body, "Could not load withdraw details (HTTP ${resp.code()}).")
            else {
                balance.value = data.optDouble("balance", 0.0)
                minimumBalance.value = data.optDouble("minAmount", 0.0)
                // A missing flag counts as not verified, so the KYC notice shows.
                kycVerified.value = data.optBoolean("kycVerified", false)
                userName.value = data.optString("name")
                userId.value = data.optString("userId")
                // The key is absent when no request is open.
                activeRequest.value = data.optJSONObject("activeRequest")
                // Copies each array entry into a list of JSONObject. getJSONObject throws when an
                // entry is not an object, and the catch turns that into the network error.
                history.value = data.optJSONArray("history")?.let { a -> List(a.length()) { a.getJSONObject(it) } } ?: emptyList()
                balanceReady.value = true
            }
        } catch (e: Exception) { errorMessage.value = "Network or server problem. Please try again." }
        finally { loading.value = false }
    }

    // The body shows exactly one of three things: the spinner, the error with Retry, or the
    // content for the current step.
    Scaffold(
            modifier = modifier.fillMaxSize(),
            topBar = { withdrawTopBar(step, navController) }
    ) { pad ->
        if (loading.value) {
            Column(
                    modifier = Modifier.fillMaxSize().padding(pad),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
            ) { CircularProgressIndicator() }
        } else if (errorMessage.value.length > 0) {
            // Retry bumps reloadKey rather than calling the loader, so the reload runs through the
            // same effect.
            Column(
                    modifier = Modifier.fillMaxSize().padding(pad).padding(16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
            ) {
                Text(errorMessage.value, color = Color(0xFFDC2626))
                TextButton(onClick = { incrementCount(reloadKey) }) {
                    Text("Retry")
                }
            }
        } else {
            // The scroll modifier comes before the inner padding, so that padding scrolls with the
            // content.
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
                    ) { walletBalanceContent(balance) }
                    Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(
                                    containerColor = Color(0xFFFFF7ED)
                            )
                    ) { Text("Your payout details are only used to send you the money.") }

                    // The notice shows only after a load reports kycVerified false. The default of
                    // true keeps it hidden while loading.
                    if (!kycVerified.value) {
                        Card(
                                modifier = Modifier.fillMaxWidth(),
                                colors = CardDefaults.cardColors(
                                        containerColor = Color(0xFFFEF2F2)
                                )
                        ) { kycNoticeContent(navController) }
                    }

                    activeRequest.value?.let { request ->
                        Card(
                                modifier = Modifier.fillMaxWidth(),
                                colors = CardDefaults.cardColors(
                                        containerColor = Color(0xFFFEF9C3)
                                )
                        ) { pendingPayoutContent(request) }
                    }

                    // This card shows whenever balanceReady is still false.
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

                    // Entering the form clears any old form error. For example, a balance of 400
                    // with a minimum of 500 keeps the button disabled and shows the minimum note
                    // below. An open request disables it whatever the balance.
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

                    // Uses the button's conditions with the balance check reversed, so the note
                    // shows only when a low balance is what disables the button.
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

                            // Statuses are matched exactly in uppercase. Anything else, including
                            // lowercase values, gets the orange pending colour.
                            val color =
                                    when (status) {
                                        "PAID" -> Color(0xFF16A34A)
                                        "REJECTED" -> Color(0xFFDC2626)
                                        else -> Color(0xFFEA580C)
                                    }

                            // The item composable takes the status and colour computed here, so
                            // its label and colour always agree.
                            Card(modifier = Modifier.fillMaxWidth()) {
                                WithdrawItemContent(past, status, color)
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
                        // The selected method is a filled Button whose click does nothing. The
                        // other is outlined, and clicking it switches the method and clears the
                        // form error.
                        if (method.value == "UPI") {
                            Button(
                                    onClick = {},
                                    modifier = Modifier.weight(1f)
                            ) { Text("UPI") }
                        } else {
                            OutlinedButton(
                                    onClick = { selectUpi(method, formError) },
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
                                    onClick = { selectBank(method, formError) },
                                    modifier = Modifier.weight(1f)
                            ) { Text("Bank") }
                        }
                    }

                    // Switching method keeps the other method's typed values in state; only the
                    // fields on screen are validated and sent.
                    if (method.value == "UPI") {
                        // UPI input is trimmed on every edit, so spaces cannot be typed at either
                        // end.
                        OutlinedTextField(
                                value = upiId.value,
                                onValueChange = { onTrimmedInput(upiId, it) },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("UPI ID") },
                                singleLine = true
                        )
                    } else {
                        // The holder name is stored exactly as typed; trimming happens in
                        // validation and when sending.
                        OutlinedTextField(
                                value = holderName.value,
                                onValueChange = { onRawInput(holderName, it) },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Account holder name") },
                                singleLine = true
                        )
                        // Both number fields drop non-digits and cap the length at 18, the upper
                        // bound that validate enforces.
                        OutlinedTextField(
                                value = accountNumber.value,
                                onValueChange = { onAccountDigitsInput(accountNumber, it) },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Account number") },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                singleLine = true
                        )
                        OutlinedTextField(
                                value = confirmAccount.value,
                                onValueChange = { onConfirmDigitsInput(confirmAccount, it) },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Confirm account number") },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                singleLine = true
                        )
                        // IFSC input is uppercased, stripped of anything but letters and digits,
                        // and capped at 11 characters, the length the IFSC rule requires.
                        OutlinedTextField(
                                value = ifsc.value,
                                onValueChange = { onIfscInput(ifsc, it) },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("IFSC code") },
                                singleLine = true
                        )
                    }

                    Text(
                            "Cancelled cheque (required)",
                            fontWeight = FontWeight.Bold
                    )
                    Text(
                            "Write CANCELLED in large letters across the cheque, then upload a photo or PDF. This confirms the account belongs to you.",
                            color = Color.Gray,
                            fontSize = 13.sp
                    )
                    // The picker offers only JPEG, PNG and PDF documents.
                    OutlinedButton(
                            onClick = { launchFilePicker(chequeLauncher) },
                            modifier = Modifier.fillMaxWidth()
                    ) {
                        // Once a file is picked, its display name replaces the prompt so the user
                        // sees what will be sent.
                        ChequeButtonLabel(chequeUri, chequeName)
                    }

                    if (formError.value.length > 0) {
                        Text(formError.value, color = Color(0xFFDC2626))
                    }

                    // The first failing rule of validate() shows, and the screen moves to review
                    // only when every rule passed.
                    Button(
                            onClick = {
                                submitWithdrawal(method, upiId, holderName, accountNumber, confirmAccount, ifsc, chequeUri, formError, step)
                            },
                            modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Continue")
                    }
                } else {
                    // The review reads the same states the form wrote, so going back one step and
                    // editing changes what is shown here.
                    Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(
                                    containerColor = Color(0xFFEFF6FF)
                            )
                    ) {
                        Text("Review your request", fontWeight = FontWeight.Bold)
                        // The amount line shows the balance state passed in, and the account
                        // number is masked to its last four digits.
                        CardContent(balance, userName, method, upiId, holderName, accountNumber, ifsc, chequeName)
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
                        Checkbox(
                                checked = termsAccepted.value,
                                onCheckedChange = { onCheckedChange(termsAccepted, it) }
                        )
                        Text(
                                "I have checked my details and accept the terms.",
                                modifier = Modifier.weight(1f)
                        )
                    }
                    // The button is enabled only with the terms box checked and no submit running,
                    // which blocks a second submit while busy is true.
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
                                        reloadKey = reloadKey,
                                        result = result
                                )
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = termsAccepted.value && !submitting.value
                    ) { SubmitLabel(submitting) }
                }
            }
        }
    }
    // The dialog shows whenever result is non-null. Both OK and dismissing it outside clear
    // result.
    readResult(result)?.let {
        AlertDialog(
                onDismissRequest = { onResultDismiss(result) },
                title = { ResultText(it) },
                text = { ResultDetail(it) },
                confirmButton = { DismissButton(result) }
        )
    }
}

// The small content blocks of the withdraw screen: the balance card, the pending payout details,
// the KYC notice and the navigation and reset actions.

fun incrementCount(state: MutableState<Int>) {
    // Reads and writes the same state object. Each call restarts any effect keyed on this value,
    // such as the loader.
    setCounter(state, getCounter(state) + 1)
}

@Composable
fun walletBalanceContent(balance: MutableState<Double>) {
    // Shows the balance with a rupee sign and two decimals, so 1234.5 appears as ₹1234.50.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = {
            Text("Wallet balance", color = Color.Gray, fontSize = 13.sp)
            Text(
                "\u20b9" + wdMoney(getBalance(balance)),
                color = Color(0xFF0B57D0),
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
            )
        },
    )
}

@Composable
fun pendingPayoutContent(payout: JSONObject) {
    // Reads the open request's JSON directly. A missing amount shows 0.00, and a missing
    // accountLast4 leaves only the four asterisks. Any payoutType other than exactly "UPI" is
    // shown as a bank account.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
        content = {
            Text("Your request is in progress", fontWeight = FontWeight.Bold)
            Text("Amount: \u20b9" + wdMoney(payout.optDouble("amount", 0.0)))
            Text(
                if (payout.optString("payoutType") == "UPI") {
                    "UPI: " + payout.optString("upiId")
                } else {
                    "Bank account: ****" + payout.optString("accountLast4")
                }
            )
            Text("Status: Pending (money arrives within 7 working days)")
        },
    )
}

@Composable
fun kycNoticeContent(controller: NavController) {
    // The click lambda is remembered per controller, so the same instance is reused across
    // recompositions.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
        content = {
            Text(
                "Complete KYC first. Withdrawal is not possible without KYC.",
                color = Color(0xFFDC2626),
                fontWeight = FontWeight.Bold,
            )
            Button(onClick = remember(controller) { { navigateToProfile(controller) } }) {
                Text("Go to Profile")
            }
        },
    )
}

fun navigateToProfile(controller: NavController) {
    // Pushes the profile route onto the back stack, so pressing back returns here.
    controller.navigate(Screen.Profile.route)
}

fun resetAmountAndStep(amount: MutableState<String>, step: MutableState<Int>) {
    // Clears the amount text and sets the step to 1, the details form.
    setAmountText(amount, "")
    setStepValue(step, 1)
}

// Withdraw screen helpers: the card showing one withdrawal's amount, status,
// date and UTR or rejection reason, plus the input, picker and submit callbacks.

@Composable
private fun ColumnScope.WithdrawItemContent(item: JSONObject, status: String, statusColor: Color) {
    // The amount sits on the left and the status label on the right. The date line keeps the first
    // ten characters of createdAt; a missing key gives an empty line.
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("₹${wdMoney(item.optDouble("amount", 0.0))}", fontWeight = FontWeight.Bold)
            Text(when (status) { "PAID" -> "Paid"; "REJECTED" -> "Rejected"; else -> "Pending" }, color = statusColor, fontWeight = FontWeight.Bold)
        }
        Text(item.optString("createdAt").take(10), color = Color.Gray, fontSize = 12.sp)
        // optString yields the text "null" for JSON nulls, so that value is skipped as well
        item.optString("utr").takeIf { status == "PAID" && it.isNotBlank() && it != "null" }?.let { Text("UTR: $it", fontSize = 13.sp) }
        item.optString("rejectReason").takeIf { status == "REJECTED" && it.isNotBlank() && it != "null" }?.let { Text("Reason: $it", color = Color(0xFFDC2626), fontSize = 13.sp) }
    }
}

private fun selectUpi(methodState: MutableState<String>, messageState: MutableState<String>) {
// Choosing a method also clears any error left from the other method's fields.
setMethod(methodState, "UPI")
setMessage(messageState, "")
}

private fun selectBank(methodState: MutableState<String>, messageState: MutableState<String>) {
setMethod(methodState, "BANK")
setMessage(messageState, "")
}

private fun onTrimmedInput(state: MutableState<String>, value: String) {
// Each edit removes spaces at either end; spaces inside the value stay until validation rejects
// them.
setTrimmedField(state, value.trim())
}

private fun onRawInput(state: MutableState<String>, value: String) {
setRawField(state, value)
}

private fun onAccountDigitsInput(state: MutableState<String>, value: String) {
// For example, pasting "1234 5678-90" stores "1234567890", and a 20-digit paste keeps only the
// first 18 digits.
setAccountNumber(state, value.filter { it.isDigit() }.take(18))
}

private fun onConfirmDigitsInput(state: MutableState<String>, value: String) {
setConfirmAccountNumber(state, value.filter { it.isDigit() }.take(18))
}

private fun onIfscInput(state: MutableState<String>, value: String) {
// For example, "sbin 0001234x" becomes "SBIN0001234X" after uppercasing and filtering, then
// "SBIN0001234" after the cap.
setIfsc(state, value.uppercase().filter { it.isLetterOrDigit() }.take(11))
}

private fun launchFilePicker(launcher: ManagedActivityResultLauncher<Array<String>, Uri?>) {
// The array limits the document picker to these MIME types; the chosen file arrives in the
// launcher's onResult.
launcher.launch(arrayOf("image/jpeg", "image/png", "application/pdf"))
}

@Composable
private fun RowScope.ChequeButtonLabel(uriState: MutableState<Uri?>, nameState: MutableState<String>) {
// Reads both states, so the label recomposes as soon as a file is picked.
Text(if (chequeUri(uriState) == null) "Choose cheque photo / PDF" else "Change: ${chequeName(nameState)}")
}

private fun submitWithdrawal(methodState: MutableState<String>, upiState: MutableState<String>, holderState: MutableState<String>, accountState: MutableState<String>, confirmState: MutableState<String>, ifscState: MutableState<String>, chequeState: MutableState<Uri?>, messageState: MutableState<String>, stepState: MutableState<Int>) {
// On success the error clears and the step jumps to 2, the review. On failure the step stays and
// the message shows above Continue.
val error = validateForm(methodState, upiState, holderState, accountState, confirmState, ifscState, chequeState)
if (error.isEmpty()) {
setMessage(messageState, "")
setScreenStep(stepState, 2)
} else {
setMessage(messageState, error)
}
}

// Card body that sums up the withdrawal before it is submitted.
@Composable
private fun ColumnScope.CardContent(
    amount: MutableState<Double>,
    kycName: MutableState<String>,
    method: MutableState<String>,
    upiId: MutableState<String>,
    holder: MutableState<String>,
    account: MutableState<String>,
    ifsc: MutableState<String>,
    chequeName: MutableState<String>
) {
    // The KYC name line is skipped when blank. Bank details are trimmed the way they will be sent,
    // and the IFSC shows as stored, already uppercased by its input handler.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(text = "Amount to withdraw", color = Color.Gray, fontSize = 13.sp)
        Text(
            text = "₹" + wdMoney(readAmount(amount)),
            color = Color(0xFF0B57D0),
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold
        )
        if (readKycName(kycName).isNotBlank()) {
            Text(text = "KYC name: " + readKycName(kycName))
        }
        if (readPaymentMethod(method) == "UPI") {
            Text(text = "UPI ID: " + readUpiId(upiId).trim())
        } else {
            Text(text = "Account holder: " + readAccountHolder(holder).trim())
            Text(text = "Account: ****" + readAccountNumber(account).trim().takeLast(4))
            Text(text = "IFSC: " + readIfsc(ifsc).trim())
        }
        Text(text = "Cheque: " + readCheque(chequeName))
    }
}

/**
 * The checked value is written straight into the terms flag.
 */
private fun onCheckedChange(state: MutableState<Boolean>, checked: Boolean) {
    writeFlag(state, checked)
}

// The request is only sent after the MPIN has been entered.
private fun onSubmitClick(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    context: Context,
    chequeUri: MutableState<Uri?>,
    result: MutableState<Pair<Boolean, String>?>,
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
    // The submit is passed as a block to PinGate.ask, so this call sends nothing itself. busy is
    // not set until doSubmit runs.
    PinGate.ask {
        doSubmit(scope, busy, context, chequeUri, result, payType, upi, holder, acct, ifsc, step, acct2, chequeName, consent, refreshKey)
    }
}

@Composable
private fun RowScope.SubmitLabel(state: MutableState<Boolean>) {
    // Reads the busy flag, so the label switches while a submit is running.
    Text(
        text = if (isSubmitting(state)) "Submitting..." else "Submit (MPIN required)"
    )
}

// Clears the shown result.
private fun onResultDismiss(state: MutableState<Pair<Boolean, String>?>) {
    setResult(state, null)
}

@Composable
private fun ResultText(pair: Pair<Boolean, String>) {
    // The title depends only on the success flag; the server's or the local message goes in the
    // body.
    Text(text = if (pair.first) "Request submitted" else "Not submitted")
}

@Composable
private fun ResultDetail(pair: Pair<Boolean, String>) {
    Text(text = pair.second)
}

@Composable
private fun DismissButton(state: MutableState<Pair<Boolean, String>?>) {
    // The remembered lambda writes null into the same result holder, which removes the dialog.
    val dismiss = remember { { setResult(state, null) } }
    TextButton(onClick = dismiss) { Text(text = "OK") }
}

private fun setResult(state: MutableState<Pair<Boolean, String>?>, value: Pair<Boolean, String>?) {
    state.value = value
}

/**
 * Locale.US fixes the dot as the decimal separator with no grouping, so 1234.5 always prints as
 * "1234.50".
 */
private fun wdMoney(d: Double): String = String.format(Locale.US, "%.2f", d)

// Reads the reply's text, from the error body when the call failed; never throws.
private fun wdBody(resp: Response<ResponseBody>): String =
    try { (if (resp.isSuccessful) resp.body() else resp.errorBody())?.string() ?: "" } catch (e: Exception) { "" }

// The reply's root message, or the fallback when there is none or the text is not JSON.
private fun wdMsg(body: String, fallback: String): String =
    (try { JSONObject(body).optString("message") } catch (e: Exception) { "" }).ifBlank { fallback }

private fun setStepValue(state: MutableState<Int>, i: Int) { state.value = i }
private fun getCounter(state: MutableState<Int>): Int = state.value
private fun setCounter(state: MutableState<Int>, i: Int) { state.value = i }
private fun getBalance(state: MutableState<Double>): Double = state.value
private fun setAmountText(state: MutableState<String>, s: String) { state.value = s }
private fun setMethod(state: MutableState<String>, v: String) { state.value = v }
private fun setMessage(state: MutableState<String>, v: String) { state.value = v }
private fun setTrimmedField(state: MutableState<String>, v: String) { state.value = v }
private fun setRawField(state: MutableState<String>, v: String) { state.value = v }
private fun setAccountNumber(state: MutableState<String>, v: String) { state.value = v }
private fun setConfirmAccountNumber(state: MutableState<String>, v: String) { state.value = v }
private fun setIfsc(state: MutableState<String>, v: String) { state.value = v }
private fun chequeUri(state: MutableState<Uri?>): Uri? = state.value
private fun chequeName(state: MutableState<String>): String = state.value
private fun setScreenStep(state: MutableState<Int>, v: Int) { state.value = v }
private fun readKycName(state: MutableState<String>): String = state.value
private fun readPaymentMethod(state: MutableState<String>): String = state.value
private fun readAccountHolder(state: MutableState<String>): String = state.value
private fun readCheque(state: MutableState<String>): String = state.value
private fun isSubmitting(state: MutableState<Boolean>): Boolean = state.value

/**
 * Passes its arguments to validate unchanged and in the same order, returning the same message or
 * an empty string.
 */
private fun validateForm(
    method: MutableState<String>, upi: MutableState<String>, name: MutableState<String>,
    account: MutableState<String>, confirm: MutableState<String>, ifsc: MutableState<String>,
    cheque: MutableState<Uri?>,
): String = validate(method, upi, name, account, confirm, ifsc, cheque)

// Confirm: asks for the MPIN, then submits (userId is not part of the request).
private fun confirmWithdraw(
    scope: CoroutineScope, submitting: MutableState<Boolean>, context: Context,
    chequeUri: MutableState<Uri?>, userId: MutableState<String>, method: MutableState<String>,
    upiId: MutableState<String>, holderName: MutableState<String>, accountNumber: MutableState<String>,
    ifsc: MutableState<String>, step: MutableState<Int>, confirmAccount: MutableState<String>,
    chequeName: MutableState<String>, termsAccepted: MutableState<Boolean>, reloadKey: MutableState<Int>,
    result: MutableState<Pair<Boolean, String>?>,
) = onSubmitClick(scope, submitting, context, chequeUri, result, method, upiId, holderName,
    accountNumber, ifsc, step, confirmAccount, chequeName, termsAccepted, reloadKey)
