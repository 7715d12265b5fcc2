package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.Composable

// PLACEHOLDERS (to be written)
@Composable fun ProcessingOverlay(visible: Boolean, service: String, action: String) { TODO() }
@Composable fun DlFeeCards(loaded: Boolean, fee: String?) { TODO() }
fun shareResultText(ctx: Context, title: String, text: String) { TODO() }
fun saveResultPdf(ctx: Context, title: String, text: String) { TODO() }
