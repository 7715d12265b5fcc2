package com.example.ui.screens

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.example.R
import com.example.data.remote.NetworkModule

// "RC Download": the RC PDF form on the RC Download price and lookup.
@Composable
fun RcScreen(navController: NavController) = RcPdfScreen(
    navController, "RC Download", R.drawable.ic_rc_download, "Digital RC", "RC copy in PDF format", 0xFF1565D8,
    { NetworkModule.apiService.getRcPrice() }
) { NetworkModule.apiService.rcLookup(it) }
