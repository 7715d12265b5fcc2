package com.example.data.remote

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Signal: a GET returned 401 with a stored token (session expired). */
object SessionExpired {
    /**
     * Compose state, so composables that read it recompose when it flips. Nothing here resets it
     * to false.
     */
    val flag: MutableState<Boolean> = mutableStateOf(false)
}
