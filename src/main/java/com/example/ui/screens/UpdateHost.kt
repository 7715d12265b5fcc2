package com.example.ui.screens

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** installed version code, API-28+ safe */
private fun installedVersionCode(pi: PackageInfo): Long =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode
    else @Suppress("DEPRECATION") pi.versionCode.toLong()

/**
 * Checks the server for a newer app build on first composition and shows an update dialog.
 *  - mandatory=true (installed < minVersionCode): the dialog has only the Update button and
 *    cannot be dismissed.
 *  - mandatory=false: "Remind me later" or dismissing hides the dialog for as long as this
 *    composition lives.
 * Any failure of the check is ignored so it never breaks startup.
 */
@Composable
fun UpdateHost() {
    val context = LocalContext.current
    val info = remember { mutableStateOf<JSONObject?>(null) }
    val mandatory = remember { mutableStateOf(false) }
    val dismissed = remember { mutableStateOf(false) }

    // Keyed on Unit, so the check runs once each time this host enters the composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        try {
            val data = withContext(Dispatchers.IO) {
                val conn = (URL(System.getProperty("digitoll.update.url") ?: "https://updates.example/api/app-version")
                    .openConnection() as HttpURLConnection).apply {
                    // Each connect and each read gives up after 8 s; the timeout exception is
                    // swallowed below.
                    connectTimeout = 8000; readTimeout = 8000
                }
                // Disconnect runs even when reading or parsing throws, such as an error status or
                // a non-JSON body.
                try { JSONObject(conn.inputStream.bufferedReader().readText()) } finally { conn.disconnect() }
            }
            val local = installedVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
            val latest = data.optLong("latestVersionCode", 0)
            val floor = data.optLong("minVersionCode", 0)
            // Nothing is shown when the server's build is not newer or there is no link. Installed
            // 42 and latest 42 means no dialog.
            if (latest <= local || data.optString("apkUrl").isEmpty()) return@LaunchedEffect
            // A missing minVersionCode reads as 0, so the update is optional. Installed 40 with
            // minimum 41 makes it mandatory.
            mandatory.value = floor > local
            // Set last, so the dialog appears only after every check above has passed.
            info.value = data
        } catch (_: Exception) { /* update check is best-effort */ }
    }

    val data = info.value
    if (data != null && !dismissed.value) {
        val name = data.optString("latestVersionName")
        val msg = data.optString("message")
        AlertDialog(
            onDismissRequest = { if (!mandatory.value) dismissed.value = true },
            title = { Text("Update Available") },
            text = {
                Text(
                    (if (name.isNotEmpty()) "A new version ($name) of DigiToll is available. " else "A new version of DigiToll is available. ") +
                        (if (mandatory.value) "Please update to continue using the app." else "Please update to get the latest features and fixes.") +
                        (if (msg.isNotEmpty()) "\n\n$msg" else "")
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    try {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(data.optString("apkUrl")))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (_: Exception) { /* no app can open the link */ }
                }) { Text("Update") }
            },
            dismissButton = {
                if (!mandatory.value) {
                    // A mandatory update gets no dismiss path here or in onDismissRequest.
                    TextButton(onClick = { dismissed.value = true }) { Text("Remind me later") }
                }
            },
        )
    }
}
