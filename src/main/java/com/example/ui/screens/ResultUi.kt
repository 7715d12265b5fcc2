/*
 * Picks a colour scheme and icon for an AlertDialog from a numeric outcome kind, and offers a
 * Boolean overload that maps to that kind. kindOf turns a success flag and a message into that
 * kind, friendly swaps raw error text for a readable message by keyword, and longToast shows a
 * message twice so it stays visible longer. Callers typically run kindOf and friendly on a server
 * reply, then pass the results to ResultAlert or longToast.
 */
package com.example.ui.screens

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Shared result-popup UI (success / failure / processing) + a repeated
 * long toast.
 */

@Composable
fun ResultAlert(
    kind: Int,                       // 0 = success, 1 = failure, 2 = processing
    onDismiss: () -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: @Composable (() -> Unit)? = null
) {
    val green = Color(0xFF16A34A); val greenBg = Color(0xFFF0FDF4)
    val red = Color(0xFFDC2626);   val redBg = Color(0xFFFEF2F2)
    val amber = Color(0xFFEA580C); val amberBg = Color(0xFFFFF7ED)
    // Only 0 and 1 have their own style; 2 and any other value, including negative ones, fall to
    // the amber processing look.
    val accent = when (kind) { 0 -> green; 1 -> red; else -> amber }
    val containerBg = when (kind) { 0 -> greenBg; 1 -> redBg; else -> amberBg }
    val icon = when (kind) {
        0 -> Icons.Filled.CheckCircle; 1 -> Icons.Filled.Close; else -> Icons.Filled.Info
    }
    // The caller's slots pass through unchanged; only the shape, the colours and a 56dp icon
    // tinted with the accent are fixed here, and the icon has no content description.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = title,
        text = text,
        confirmButton = confirmButton,
        dismissButton = dismissButton,
        shape = RoundedCornerShape(24.dp),
        containerColor = containerBg,
        titleContentColor = accent,
        textContentColor = Color(0xFF1F2937),
        icon = { Icon(icon, null, modifier = Modifier.size(56.dp), tint = accent) }
    )
}

/** The same popup for a plain outcome: failed shows the failure style, otherwise success. */
@Composable
fun ResultAlert(
    failed: Boolean,
    onDismiss: () -> Unit,
    title: @Composable () -> Unit,
    message: @Composable () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: @Composable (() -> Unit)? = null
) = ResultAlert(if (failed) 1 else 0, onDismiss, title, message, confirmButton, dismissButton)

/** Shows the message as a long Toast, then shows it again after 3 seconds. */
fun longToast(ctx: Context, msg: String) {
    // The first toast appears at once, on the calling thread.
    Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
    // The repeat goes through the main looper, so it runs on the UI thread whatever thread called
    // this, and ctx is held until it fires.
    Handler(Looper.getMainLooper()).postDelayed({
        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
    }, 3000)
}

/** kind: 0 success, 1 failure, 2 processing */
fun kindOf(ok: Boolean, msg: String): Int {
    // The message check comes before ok and ignores case, so kindOf(true, "Payment Pending") gives
    // 2, not 0.
    return if (msg.contains("pending", true) || msg.contains("process ho raha", true)) 2
    else if (ok) 0 else 1
}

/** Friendlier Hinglish messages for raw error texts. */
fun friendly(msg: String): String {
    val m = msg.lowercase()
    // Branch order matters because the first match wins: "Insufficient wallet balance" hits the
    // wallet branch, while "insufficient balance" falls to the next one, and "invalid token"
    // reaches the login branch before the "invalid" branch can match.
    return when {
        m.contains("insufficient") && m.contains("wallet") ->
            "Wallet me paisa kam hai. Pehle wallet me paise add karein."
        m.contains("insufficient") || m.contains("wrong api") ->
            "Ye service abhi available nahi hai. Aapka paisa safe hai, thodi der baad try karein."
        m.contains("too many") || m.contains("rate limit") ->
            "Bahut zyada koshish ho gayi. Thodi der baad dobara try karein."
        // Any text containing "token" or "expired" counts as a session problem, even when the
        // wording is about something else.
        m.contains("unauthorized") || m.contains("token") || m.contains("expired") ->
            "Dobara login karein."
        m.contains("timeout") || m.contains("timed out") || m.contains("network") || m.contains("unavailable") ->
            "Internet ya server ki dikkat hai. Thodi der baad try karein."
        m.contains("invalid") ->
            "Jaankari galat hai. Number ya details dobara check karein."
        else -> msg
    }
}
