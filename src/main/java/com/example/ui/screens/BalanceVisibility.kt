package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// ─── Global wallet-balance visibility ──────────────────────────────────────
// Single shared state so hiding the balance anywhere (eye toggle) hides it
// everywhere it is shown.
object BalanceVisibility {
    /**
     * Starts shown. Setting true hides the balance on every screen.
     */
    val hidden = mutableStateOf(false)
}
