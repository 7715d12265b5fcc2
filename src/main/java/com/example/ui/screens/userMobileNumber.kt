/*
 * Reads the first stored mobile number from the session, empty when null.
 */
package com.example.ui.screens

import android.content.Context
import kotlinx.coroutines.flow.first

internal suspend fun userMobileNumber(context: Context): String =
    com.example.data.SessionManager(context).userMobileFlow.first() ?: ""
