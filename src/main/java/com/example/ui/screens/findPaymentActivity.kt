package com.example.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

// Checkout.open (and phone sign-in) needs the Activity, so unwrap ContextWrapper layers until one is found.
fun findPaymentActivity(ctx: Context): Activity? = when (ctx) {
    is Activity -> ctx
    is ContextWrapper -> findPaymentActivity(ctx.baseContext)
    else -> null
}
