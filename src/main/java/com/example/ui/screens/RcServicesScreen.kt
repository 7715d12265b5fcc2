package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.example.R
import com.example.navigation.Screen

// The four RC look-ups; a tap opens the chosen one.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RcServicesScreen(navController: NavController) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("RC Services", color = Color.White) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF0B3FA8),
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White
                )
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState())
        ) {
            RcServiceItem(navController, R.drawable.ic_rc_download, "RC Download", "Digital RC", "RC copy in PDF format", 0xFF1565D8, Screen.RcDownload.route)
            RcServiceItem(navController, R.drawable.ic_rc_advanced, "RC Advanced", "With Mobile Number", "RC + registered mobile number", 0xFFE8590C, Screen.RcAdv.route)
            RcServiceItem(navController, R.drawable.ic_rc_pdf, "RC PDF", "Old RC", "Existing RC in PDF format", 0xFF6A2BC4, Screen.RcPdf.route)
            RcServiceItem(navController, R.drawable.ic_rc_lite, "RC Lite", "Virtual RC", "Quick RC view (limited details)", 0xFF1E8E3EL, Screen.RcLite.route)
        }
    }
}

@Composable
private fun RcServiceItem(navController: NavController, icon: Int, title: String, tag: String, desc: String, color: Long, route: String) {
    Box(Modifier.clip(RoundedCornerShape(18.dp)).clickable { navController.navigate(route) }) {
        RcFormHeader(icon, title, tag, desc, color)
    }
    Spacer(Modifier.height(12.dp))
}
