package com.example.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

@Composable
fun RcServicesScreen(navController: NavController) {
    Text("TODO RcServicesScreen")
}
