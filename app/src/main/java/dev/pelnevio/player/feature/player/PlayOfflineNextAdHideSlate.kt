/*
 * Hides the slate, plays the given media, then schedules prefetch, using the item's duration for
 * both.
 */
package dev.pelnevio.player.feature.player

internal fun KioskActivity.playOfflineNextAdHideSlate(
    assetId: String,
    url: String,
    localPath: String,
    item: KioskActivity.PlaylistItem
) {
    hideSlate()
    playMedia(assetId, url, localPath, item.durationS)
    schedulePrefetch(item.durationS)
}
