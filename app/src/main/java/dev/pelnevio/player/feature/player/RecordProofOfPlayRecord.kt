package dev.pelnevio.player.feature.player

import dev.pelnevio.player.core.network.model.NextAdResponse

internal suspend fun KioskActivity.recordProofOfPlayRecord(
    ad: NextAdResponse?,
    requestId: String,
    startMs: Long,
    assetId: String
) {
    // With a server ad, use its fields; missing ones become 0 or DIRECT.
    if (ad != null) {
        popRepo.record(
            requestId = requestId,
            creativeId = ad.creativeId ?: 0,
            loopSlotIndex = ad.slotIndex ?: 0,
            playedAtMs = startMs,
            durationExpectedS = ad.durationS ?: 0,
            sourceType = ad.sourceType ?: "DIRECT"
        )
    } else {
        // Without an ad, use the offline item being played: playOfflineNextAd has already moved
        // currentIndex one past it, wrapping to 0 after the last item. An empty playlist gives null,
        // so all values become 0.
        val item = playlist.getOrNull(currentIndex - 1) ?: playlist.lastOrNull()
        popRepo.record(
            requestId = requestId,
            // A non-numeric assetId such as "abc" gives creativeId 0.
            creativeId = item?.ad?.creativeId ?: assetId.toIntOrNull() ?: 0,
            loopSlotIndex = item?.slotIndex ?: 0,
            playedAtMs = startMs,
            durationExpectedS = item?.durationS ?: 0,
            sourceType = "DIRECT"
        )
    }
}
