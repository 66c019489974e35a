/*
 * Holds the status, announcement time and optional screen id read from JSON, with screenId
 * defaulting to null.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AnnounceResponse(
    @Json(name = "status") val status: String,
    @Json(name = "announced_at") val announcedAt: String?,
    @Json(name = "screen_id") val screenId: Int? = null,
)
