package dev.pelnevio.player.core.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * creativeId is computed again on every read. A number like 12.7 truncates to 12, while strings
 * like "12.0" or "abc" give null.
 */
@JsonClass(generateAdapter = true)
data class SlotNextAd(
    @Json(name = "request_id")   val requestId: String?,
    @Json(name = "creative_id")  val creativeIdField: Any? = null,  // Any? so that both numeric and string ids are accepted
    @Json(name = "creative_url") val creativeUrl: String?,
    @Json(name = "duration_s")   val durationS: Int?,
    @Json(name = "cache_ttl_s")  val cacheTtlS: Int?,
    @Json(name = "valid_from")   val validFrom: String? = null,
    @Json(name = "valid_until")  val validUntil: String? = null
) {
    // Helper property to safely extract creative_id as Int or null
    val creativeId: Int?
        get() = when (val value = creativeIdField) {
            is Number -> value.toInt()
            is String -> value.toIntOrNull()
            else -> null
        }
}
