package dev.pelnevio.player.core.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A single asset entry, together with its campaign/allocation metadata and
 * validity window.
 */
@JsonClass(generateAdapter = true)
data class FlatAsset(
    // May arrive as a number or a string on the wire. Normalised to String in `id` below.
    @Json(name = "id") val idField: Any,
    @Json(name = "type") val type: String? = null,
    @Json(name = "mime_type") val mimeType: String? = null,
    @Json(name = "uri") val uri: String?,
    @Json(name = "duration") val duration: Int?,
    @Json(name = "file_size") val fileSize: Long? = null,
    @Json(name = "checksum") val checksum: String? = null,
    @Json(name = "cache_ttl") val cacheTtl: Int? = null,
    @Json(name = "campaign_id") val campaignId: Int? = null,
    @Json(name = "allocation_id") val allocationId: Int? = null,
    @Json(name = "loop_version") val loopVersion: Int? = null,
    @Json(name = "valid_from") val validFrom: String? = null,
    @Json(name = "valid_until") val validUntil: String? = null
) {
    /**
     * Moshi's untyped adapter decodes JSON numbers as Double, so whole numbers are printed without
     * the fraction (42 becomes "42", not "42.0") while 1.5 stays "1.5". Strings pass through
     * unchanged.
     */
    val id: String
        get() = when (val v = idField) {
            is Number -> if (v.toLong().toDouble() == v.toDouble()) v.toLong().toString() else v.toString()
            else -> v.toString()
        }
}
