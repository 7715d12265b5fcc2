package com.example.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// PLACEHOLDER (to be written)
@Composable fun BillerLogo(name: String, size: Dp = 40.dp) { TODO() }
