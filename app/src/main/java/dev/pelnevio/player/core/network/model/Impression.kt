/*
 * Describes one impression record with snake_case JSON keys. Every field has a default, so an
 * object can be built from any subset of keys.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only loopSlotIndex and sourceType are non-null, defaulting to 0 and DIRECT; all others default
 * to null.
 */
@JsonClass(generateAdapter = true)
data class Impression(
    @Json(name = "request_id")          val requestId: String? = null,
    @Json(name = "loop_slot_index")     val loopSlotIndex: Int = 0,
    @Json(name = "creative_id")         val creativeId: Int? = null,
    @Json(name = "source_type")         val sourceType: String = "DIRECT",
    @Json(name = "duration_expected_s") val durationExpectedS: Int? = null,
    @Json(name = "played_at")           val playedAt: String? = null,

    @Json(name = "asset_id")            val assetId: String? = null,
    @Json(name = "started_at")          val startedAt: String? = null,
    @Json(name = "ended_at")            val endedAt: String? = null,
    @Json(name = "duration_seconds")    val durationSeconds: Int? = null,
)
