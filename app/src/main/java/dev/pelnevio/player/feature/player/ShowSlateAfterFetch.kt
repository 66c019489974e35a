/*
 * Delegates straight to showSlate, adding no steps of its own.
 */
package dev.pelnevio.player.feature.player

internal fun KioskActivity.showSlateAfterFetch() {
    showSlate()
}
