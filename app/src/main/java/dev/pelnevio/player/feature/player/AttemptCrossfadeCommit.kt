/*
 * Commits a pending crossfade once the fade time has passed, then makes the prepared ad current
 * and rearms prefetch and the next crossfade, so each commit chains into the next.
 */
package dev.pelnevio.player.feature.player

import java.util.UUID
import kotlinx.coroutines.delay

internal suspend fun KioskActivity.attemptCrossfadeCommit(
    engine: PlayerEngine,
    prepared: KioskActivity.PreparedPlayback
) {
    // Wait for the fade before committing the crossfade.
    delay(KioskActivity.CROSSFADE_MS)
    val outgoingPop = engine.commitCrossfade(prepared.durationS)
    crossfadeInFlight = false
    // The outgoing item's proof of play is recorded under the old ad and request id, before the
    // lines below replace them.
    outgoingPop?.let { pop ->
        recordProofOfPlay(
            pop.outgoingAssetId,
            pop.outgoingStartMs,
            pop.outgoingEndMs,
            currentPlayAd,
            currentPlayRequestId ?: pop.outgoingAssetId
        )
    }
    prefetchJob?.cancel()
    prefetchedPlayback = null
    currentPlayAd = prepared.nextAd
    currentPlayRequestId = prepared.nextAd.requestId ?: UUID.randomUUID().toString()
    lastMediaKey = mediaKey(prepared.assetId, prepared.url, prepared.localPath)
    schedulePrefetch(prepared.durationS)
    scheduleCrossfadeAttempt(prepared.durationS)
}
