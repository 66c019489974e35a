/*
 * Delegates straight to hideAll, adding no steps of its own.
 */
package dev.pelnevio.player.feature.player

internal fun KioskActivity.hideAllAfterFetch() {
    hideAll()
}
