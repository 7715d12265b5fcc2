/*
 * Signs out by clearing the stored session and the network token, then opens login with the whole
 * back stack popped.
 */
package com.example.ui.screens

import android.content.Context
import androidx.navigation.NavController
import com.example.data.SessionManager
import com.example.data.remote.NetworkModule
import com.example.navigation.Screen

suspend fun logout(context: Context, navController: NavController) {
    SessionManager(context).clearSession()
    NetworkModule.authToken = null
    navController.navigate(Screen.Login.route) {
        popUpTo(0) { inclusive = true }
    }
}
