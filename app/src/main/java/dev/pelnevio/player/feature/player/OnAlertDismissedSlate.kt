package dev.pelnevio.player.feature.player

import android.view.View
import timber.log.Timber

/**
 * When an alert is dismissed, restore the kiosk state.
 * Only hides the WebView again if we're in SLATE mode.
 */
internal fun KioskActivity.onAlertDismissedSlate() {
    // GONE rather than INVISIBLE, so the WebView also stops taking layout space.
    if (currentSurface == KioskActivity.ActiveSurface.SLATE) {
        webView.visibility = View.GONE
        Timber.i("WebView dismissed: returning WebView visibility to GONE (SLATE mode)")
    }
}
