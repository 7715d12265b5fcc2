/*
 * Keeps the WebView on HTTPS pages by returning true, which blocks the load, for any other or
 * missing URL.
 */
package com.example.ui.screens

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class ENoticeWebClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString() ?: return true
        return !url.startsWith("https://")
    }
}
