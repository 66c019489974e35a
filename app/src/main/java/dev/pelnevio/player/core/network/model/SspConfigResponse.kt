/*
 * Holds the SSP configuration parsed from JSON, with each snake_case key mapped to a property.
 * Only enabled is required; screenId and updatedAt default to null when their keys are missing.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SspConfigResponse(
    @Json(name = "enabled") val enabled: Boolean,
    @Json(name = "ssp_auction_endpoint") val sspAuctionEndpoint: String?,
    @Json(name = "ssp_timeout_ms") val sspTimeoutMs: Int?,
    @Json(name = "fallback_if_timeout") val fallbackIfTimeout: Boolean?,
    @Json(name = "fallback_if_no_response") val fallbackIfNoResponse: Boolean?,
    @Json(name = "screen_id") val screenId: Int? = null,
    @Json(name = "updated_at") val updatedAt: String? = null,
)
