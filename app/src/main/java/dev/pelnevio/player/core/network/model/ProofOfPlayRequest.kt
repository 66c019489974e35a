/*
 * Carries one proof-of-play report for Moshi, each property bound to a snake_case JSON key, with
 * sourceType defaulting to "DIRECT" when it is not supplied.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ProofOfPlayRequest(
    @Json(name = "request_id") val requestId: String,
    @Json(name = "screen_id") val screenId: Int,
    @Json(name = "loop_slot_index") val loopSlotIndex: Int,
    @Json(name = "creative_id") val creativeId: Int,
    @Json(name = "source_type") val sourceType: String = "DIRECT",
    @Json(name = "duration_expected_s") val durationExpectedS: Int,
    @Json(name = "played_at") val playedAt: String,
)
