package dev.pelnevio.player.core.util

import dev.pelnevio.player.core.network.model.NextAdResponse
import dev.pelnevio.player.core.network.model.SlotNextAd
import java.util.UUID

/**
 * One cache id per creative, whether it arrives from next-ad or from the schedule: its creative
 * id, else a name derived from its URL.
 */
object AssetIdResolver {
    fun fromNextAd(ad: NextAdResponse): String = resolve(ad.creativeId, ad.creativeUrl)

    fun fromSlotAd(ad: SlotNextAd): String = resolve(ad.creativeId, ad.creativeUrl)

    private fun resolve(creativeId: Int?, url: String?): String =
        creativeId?.let { "creative-$it" } ?: "url-${UUID.nameUUIDFromBytes((url ?: "").toByteArray())}"

    /** The SHA-256 that DownloadRepository compares, in lowercase hex; null when [checksum] is none. */
    fun expectedHash(checksum: String?): String? =
        checksum?.trim()?.removePrefix("sha256:")?.lowercase()
            ?.takeIf { it.length == 64 && it.all { c -> c in '0'..'9' || c in 'a'..'f' } }
}
