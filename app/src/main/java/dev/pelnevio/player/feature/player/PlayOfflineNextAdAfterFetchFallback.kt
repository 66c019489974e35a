/*
 * Calls playOfflineNextAd and nothing else, so it behaves like playOfflineNextAdAfterFetch.
 */
package dev.pelnevio.player.feature.player

internal fun KioskActivity.playOfflineNextAdAfterFetchFallback() {
    playOfflineNextAd()
}
