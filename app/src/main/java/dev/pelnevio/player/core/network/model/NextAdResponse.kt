/*
 * Models one ad response from the network, mapping snake_case JSON keys to nullable Kotlin
 * properties through a generated Moshi adapter; creative_id is kept untyped and converted to an
 * Int only when read.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class NextAdResponse(
    @Json(name = "request_id")   val requestId: String?,
    @Json(name = "creative_id")  val creativeIdField: Any? = null,
    @Json(name = "creative_url") val creativeUrl: String?,
    @Json(name = "mime_type")    val mimeType: String?,
    @Json(name = "duration_s")   val durationS: Int?,
    @Json(name = "slot_index")   val slotIndex: Int?,
    @Json(name = "source_type")  val sourceType: String?,
    @Json(name = "file_size")    val fileSize: Long?,
    @Json(name = "checksum")     val checksum: String?,
    @Json(name = "cache_ttl_s")  val cacheTtlS: Int?,
    @Json(name = "metadata")     val metadata: AdMetadata? = null,
    @Json(name = "campaign_id")  val campaignId: Int? = null,
    @Json(name = "allocation_id") val allocationId: Int? = null,
    @Json(name = "loop_version") val loopVersion: Int? = null,
    @Json(name = "valid_from")   val validFrom: String? = null,
    @Json(name = "valid_until")  val validUntil: String? = null
) {
    /**
     * Accepts numeric or string ids: Moshi reads a JSON 42 as Double 42.0, giving 42; "42" gives
     * 42; 42.7 truncates to 42; "abc", null or any other type gives null.
     */
    val creativeId: Int?
        get() = when (val raw = creativeIdField) {
            is Number -> raw.toInt()
            is String -> raw.toIntOrNull()
            else -> null
        }
}
