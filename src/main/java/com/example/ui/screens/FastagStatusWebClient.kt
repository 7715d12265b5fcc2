package com.example.ui.screens

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** Lets the in-app WebView load HTTPS pages only; every other navigation is blocked. */
internal class FastagStatusWebClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?,
    ): Boolean {
        // No URL cancels the navigation; true blocks, false lets the WebView load it.
        val url = request?.url?.toString() ?: return true
        return !url.startsWith("https://")
    }
}
