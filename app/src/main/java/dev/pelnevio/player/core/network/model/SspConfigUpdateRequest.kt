/*
 * Holds a partial SSP configuration update sent as JSON. Every field is nullable and defaults to
 * null, so a caller can set any subset of them, and it has no screenId or updatedAt.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SspConfigUpdateRequest(
    @Json(name = "enabled") val enabled: Boolean? = null,
    @Json(name = "ssp_auction_endpoint") val sspAuctionEndpoint: String? = null,
    @Json(name = "ssp_timeout_ms") val sspTimeoutMs: Int? = null,
    @Json(name = "fallback_if_timeout") val fallbackIfTimeout: Boolean? = null,
    @Json(name = "fallback_if_no_response") val fallbackIfNoResponse: Boolean? = null,
)
