package com.example.ui.screens

import android.app.Activity
import android.content.Context

// PLACEHOLDER (to be written)
fun findPaymentActivity(ctx: Context): Activity? = TODO()
