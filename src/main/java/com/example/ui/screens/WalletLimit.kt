package com.example.ui.screens

import androidx.compose.runtime.mutableStateOf
import com.example.data.remote.NetworkModule
import org.json.JSONObject

/**
 * The user's monthly wallet-debit limit.
 *
 * Starts at 5000; refresh() replaces it with the `monthlyLimit` from the KYC status
 * response when that value is between 100 and 99,999.
 */
object WalletLimit {
    val value = mutableStateOf(5000)

    suspend fun refresh() {
        try {
            val res = NetworkModule.apiService.getKycStatus()
            // A missing body parses as an empty object, so the limit reads as 0 and is ignored.
            val data = JSONObject(res.body()?.string() ?: "{}")
            val limit = data.optInt("monthlyLimit", 0)
            // Values outside 100..99,999, including a missing 0, keep the current limit.
            if (limit in 100..99_999) value.value = limit
        } catch (_: Exception) { /* keep the last-known limit */ }
    }
}
