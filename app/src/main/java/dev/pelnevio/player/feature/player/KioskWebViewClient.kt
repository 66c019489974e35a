package dev.pelnevio.player.feature.player

import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Blocks navigation from page links; loads started from code still proceed.
 */
internal class KioskWebViewClient : WebViewClient() {
    // Returning true keeps the WebView from loading any other URL
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        return true
    }
}
