/*
 * Delegates straight to playOfflineNextAd, adding no steps of its own.
 */
package dev.pelnevio.player.feature.player

internal fun KioskActivity.playOfflineNextAdAfterFetch() {
    playOfflineNextAd()
}
