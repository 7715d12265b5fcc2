package com.example.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable

import com.example.data.SessionManager
import com.example.data.remote.NetworkModule
import com.example.data.remote.SessionExpired
import com.example.ui.screens.AadhaarPanScreen
import com.example.ui.screens.BBPSCategoriesScreen
import com.example.ui.screens.BillerFormScreen
import com.example.ui.screens.BillerSelectionScreen
import com.example.ui.screens.DlScreen
import com.example.ui.screens.HistoryScreen
import com.example.ui.screens.HomeScreen
import com.example.ui.screens.LoginScreen
import com.example.ui.screens.PanScreen
import com.example.ui.screens.ProfileScreen
import com.example.ui.screens.RcAdvScreen
import com.example.ui.screens.RcLiteScreen
import com.example.ui.screens.RcPdfScreen
import com.example.ui.screens.RcScreen
import com.example.ui.screens.RcServicesScreen
import com.example.ui.screens.RechargeScreen
import com.example.ui.screens.UpiScreen
import com.example.ui.screens.VoterScreen
import com.example.ui.screens.WalletScreen
import com.example.ui.screens.WithdrawScreen

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

@Composable
fun DigiTollNavHost(navController: NavHostController) {
    val context = LocalContext.current

    // ── Persistent-session start destination ─────────────────────────────────
    //
    // Read the saved token once (on first composition). If it exists the user
    // goes straight to Home; otherwise they see the Login screen.
    //
    // The token is also handed to NetworkModule right away so later network
    // calls carry it.
    //
    val startDestination = remember {
        // The value is needed before the start route can be picked, so block here.
        val savedToken = try {
            // Blocks the calling thread on first composition; any read failure counts as no token,
            // so the app starts on Login.
            runBlocking { SessionManager(context).jwtToken.first() }
        } catch (_: Exception) { null }

        // A blank token is treated the same as a missing one.
        if (!savedToken.isNullOrBlank()) {
            // Set before Home is composed so its first requests carry the token.
            NetworkModule.authToken = savedToken
            Screen.Home.route
        } else {
            Screen.Login.route
        }
    }

    // ── Session-expired auto-logout ───────────────────────────────────────────
    //
    // When SessionExpired.flag flips to true, this LaunchedEffect wipes the
    // stored session and navigates back to Login — without requiring the user
    // to manually tap anything.
    //
    val sessionExpired = SessionExpired.flag.value
    LaunchedEffect(sessionExpired) {
        // The effect also runs on first composition and after the reset below, when the flag is
        // false; this guard makes those runs do nothing.
        if (!SessionExpired.flag.value) return@LaunchedEffect
        // Step 1: wipe persisted session — if this throws, drop out cleanly.
        try {
            SessionManager(context).clearSession()
        } catch (_: Exception) {
            // If clearing fails, the flag is reset and no navigation happens, so the user stays on
            // the current screen.
            SessionExpired.flag.value = false
            return@LaunchedEffect
        }
        // Step 2: navigate to Login — tolerated to fail.
        try {
            navController.navigate(Screen.Login.route) {
                // Popping up to id 0 inclusively empties the whole back stack, so Back cannot
                // return to a signed-in screen.
                popUpTo(0) { inclusive = true }
            }
        } catch (_: Exception) { }
        // Step 3: ALWAYS reset the flag so the next expiry can fire properly.
        SessionExpired.flag.value = false
    }

    // The start route comes from `remember` and does not change if the token changes later.
    NavHost(navController = navController, startDestination = startDestination) {
        composable(Screen.Login.route) {
            LoginScreen(navController)
        }
        composable(Screen.Home.route) {
            HomeScreen(navController)
        }
        composable(Screen.Recharge.route) { backStackEntry ->
            val type = backStackEntry.arguments?.getString("type") ?: "prepaid"
            RechargeScreen(navController, type)
        }
        // ── BBPS ─────────────────────────────────────────────────────────────
        composable(Screen.BBPSCategories.route) {
            BBPSCategoriesScreen(navController)
        }
        composable(Screen.BillerSelection.route) { backStackEntry ->
            val categoryId = backStackEntry.arguments?.getString("categoryId") ?: ""
            BillerSelectionScreen(navController, categoryId)
        }
        composable(Screen.BillerForm.route) { backStackEntry ->
            val billerId = backStackEntry.arguments?.getString("billerId") ?: ""
            BillerFormScreen(navController, billerId)
        }
        // This literal route must match the string used by whatever navigates here.
        composable("rc_services") {
            RcServicesScreen(navController)
        }
        composable(Screen.RcDownload.route) {
            RcScreen(navController)
        }
        composable(Screen.RcAdv.route) {
            RcAdvScreen(navController)
        }
        composable(Screen.RcPdf.route) {
            RcPdfScreen(navController)
        }
        composable(Screen.RcLite.route) {
            RcLiteScreen(navController)
        }
        composable(Screen.DlDownload.route) {
            DlScreen(navController)
        }
        composable(Screen.AadhaarPan.route) {
            AadhaarPanScreen(navController)
        }
        composable(Screen.Pan.route) {
            PanScreen(navController)
        }
        composable(Screen.Voter.route) {
            VoterScreen(navController)
        }
        composable(Screen.Upi.route) {
            UpiScreen(navController)
        }
        composable(Screen.Wallet.route) {
            WalletScreen(navController)
        }
        composable(Screen.Withdraw.route) {
            WithdrawScreen(navController)
        }
        composable(Screen.Profile.route) { ProfileScreen(navController) }
        composable(Screen.History.route)  { HistoryScreen(navController) }
    }
}
