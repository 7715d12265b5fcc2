package com.example.ui.screens

import android.annotation.SuppressLint
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavController
import com.example.R
import com.example.navigation.Screen

// Public status pages of the official services, opened in the in-app WebView.
private const val FASTAG_STATUS_URL = "https://www.npci.org.in/what-we-do/netc-fastag/check-your-netc-fastag-status"
private const val ENOTICE_URL = "https://echallan.parivahan.gov.in/index/accused-challan"

/** One equal-weight slot with an icon and a label, drawn like the category tiles in ServiceSectionsV2. */
@Composable
private fun RowScope.HomeTile(icon: Int, label: String, onClick: () -> Unit) {
    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
        Column(modifier = Modifier.width(76.dp).clickable(onClick = onClick).padding(vertical = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Image(painter = painterResource(icon), contentDescription = label, modifier = Modifier.size(46.dp))
            Text(label, modifier = Modifier.padding(top = 4.dp), fontSize = 11.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center, lineHeight = 13.sp, maxLines = 2)
        }
    }
}

/** A tile that opens [url] full-screen in a WebView using [client]; Close returns to Home. */
@OptIn(ExperimentalMaterial3Api::class)
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun RowScope.WebTile(icon: Int, label: String, url: String, client: () -> WebViewClient) {
    var open by remember { mutableStateOf(false) }
    HomeTile(icon, label) { open = true }
    if (open) Dialog(onDismissRequest = { open = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Scaffold(topBar = { TopAppBar(title = { Text(label) }, navigationIcon = { IconButton(onClick = { open = false }) { Icon(Icons.Default.Close, "Close") } }, colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF0B3FA8), titleContentColor = Color.White, navigationIconContentColor = Color.White)) }) { pad ->
            AndroidView(factory = { WebView(it).apply { settings.javaScriptEnabled = true; webViewClient = client(); loadUrl(url) } }, modifier = Modifier.padding(pad).fillMaxSize())
        }
    }
}

@Composable fun RowScope.BuyFastagTile(navController: NavController) {
    val context = LocalContext.current
    HomeTile(R.drawable.ic_buy_fastag, "Buy FASTag") { Toast.makeText(context, "Buy FASTag - Coming soon", Toast.LENGTH_SHORT).show() }
}
@Composable fun RowScope.FastagStatusTile(navController: NavController) = WebTile(R.drawable.ic_fastag_status, "FASTag Status", FASTAG_STATUS_URL) { FastagStatusWebClient() }
@Composable fun RowScope.ENoticeTile(navController: NavController) = WebTile(R.drawable.ic_enotice, "e-Notice", ENOTICE_URL) { ENoticeWebClient() }
@Composable fun RowScope.RcServicesTile(navController: NavController) = HomeTile(R.drawable.ic_rc_services, "RC Services") { navController.navigate("rc_services") }
@Composable fun RowScope.DlTile(navController: NavController) = HomeTile(R.drawable.ic_dl, "Driving Licence") { navController.navigate(Screen.DlDownload.route) }
@Composable fun RowScope.AadhaarPanTile(navController: NavController) = HomeTile(R.drawable.ic_aadhaar_pan, "Aadhaar-PAN") { navController.navigate(Screen.AadhaarPan.route) }
@Composable fun RowScope.PanTile(navController: NavController) = HomeTile(R.drawable.ic_pan, "PAN") { navController.navigate(Screen.Pan.route) }
@Composable fun RowScope.VoterTile(navController: NavController) = HomeTile(R.drawable.ic_voter, "Voter ID") { navController.navigate(Screen.Voter.route) }
@Composable fun RowScope.UpiTile(navController: NavController) = HomeTile(R.drawable.ic_upi, "UPI Verify") { navController.navigate(Screen.Upi.route) }
