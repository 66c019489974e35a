/*
 * Asks the engine, when one is present, to preload the prepared asset; the callback only logs that
 * it is ready.
 */
package dev.pelnevio.player.feature.player

import timber.log.Timber

internal fun KioskActivity.prefetchNextAdPreload(prepared: KioskActivity.PreparedPlayback) {
    playerEngine?.preloadNext(prepared.assetId, prepared.localPath, prepared.url) {
        Timber.i("Preload ready for crossfade: assetId=${prepared.assetId}")
    }
}
