package com.example.ui.screens

import androidx.compose.runtime.mutableStateOf
import com.example.data.remote.NetworkModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Zaroori kaam se pehle PIN maangne ka ek simple gate.
 * Agar user ne PIN laga ya nahi — ye seedha server se poochh leta hai.
 * - PIN lagaya hua hai (ya jawab nahi mila): pehle PIN dialog dikhta hai, pass hone par hi kaam chalta hai
 * - PIN laga hi nahi: kaam turant chal jaata hai
 */
internal object PinGate {
    /** Gate dikhana hai to true. */
    val visible = mutableStateOf(false)
    /** Pass hone par jo karna hai — ask() bharta hai. */
    var pending: (() -> Unit)? = null

    /** Gate khol do: PIN lagaa hua hai to hi PIN dialog dikhega, warna turant chalega. */
    fun ask(onOk: () -> Unit) {
        // Runs on Main, so the state writes and onOk happen there.
        CoroutineScope(Dispatchers.Main).launch {
            var hasPin = true // server se jawab na mile to bhi PIN maangte hain
            try {
                val r = NetworkModule.apiService.getPinStatus()
                if (r.isSuccessful) {
                    // A missing key or empty body also counts as having a PIN.
                    hasPin = JSONObject(r.body()?.string() ?: "{}").optBoolean("hasPin", true)
                }
            } catch (_: Exception) {}
            if (hasPin) {
                // A second ask before the dialog resolves replaces this callback.
                pending = onOk
                visible.value = true
            } else {
                // Clears any earlier callback so a later pass cannot run a stale action.
                pending = null
                onOk()
            }
        }
    }
}
