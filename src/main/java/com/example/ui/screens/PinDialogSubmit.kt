/*
 * Sets a first PIN or changes an existing one, shows the server's message or a fallback in a
 * toast, and closes the dialog only on success.
 */
package com.example.ui.screens

import android.content.Context
import android.widget.Toast
import com.example.data.remote.NetworkModule
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

suspend fun submitPin(
    ctx: Context,
    onClose: () -> Unit,
    hasPin: Boolean,
    oldPin: String,
    newPin: String,
    setBusy: (Boolean) -> Unit,
) {
    try {
        val res = if (hasPin) {
            NetworkModule.apiService.pinChange(mapOf("oldPin" to oldPin, "newPin" to newPin))
        } else {
            NetworkModule.apiService.pinSet(mapOf("pin" to newPin))
        }
        val body = if (res.isSuccessful) res.body()?.string() else res.errorBody()?.string()
        // A missing body parses as "{}" and bad JSON gives "", so both fall back to the default
        // text.
        val msg = try { JSONObject(body ?: "{}").optString("message") } catch (e: Exception) { "" }
        Toast.makeText(ctx, msg.ifBlank { if (res.isSuccessful) "Ho gaya" else "Error ${res.code()}" }, Toast.LENGTH_LONG).show()
        if (res.isSuccessful) onClose()
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is not reported as a network error.
        throw e
    } catch (e: Exception) {
        Toast.makeText(ctx, "Network error", Toast.LENGTH_LONG).show()
    } finally {
        // Clears the busy state on every outcome.
        setBusy(false)
    }
}
