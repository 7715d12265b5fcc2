package com.example.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

@Composable
fun BillerSelectionScreen(navController: NavController, categoryId: String) {
    Text("TODO BillerSelectionScreen")
}
