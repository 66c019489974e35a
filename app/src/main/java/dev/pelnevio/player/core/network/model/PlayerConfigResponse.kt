/*
 * Holds the player configuration read from JSON. Every field is nullable with a null default, so
 * any subset of the eight keys, even an empty object, gives a valid instance.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PlayerConfigResponse(
    @Json(name = "poll_interval_s") val pollIntervalS: Int? = null,
    @Json(name = "next_ad_timeout_ms") val nextAdTimeoutMs: Int? = null,
    @Json(name = "max_retries") val maxRetries: Int? = null,
    @Json(name = "retry_backoff_ms") val retryBackoffMs: Int? = null,
    @Json(name = "cache_limit_mb") val cacheLimitMb: Int? = null,
    @Json(name = "cache_ttl_s") val cacheTtlS: Int? = null,
    @Json(name = "proof_of_play_batch_size") val proofOfPlayBatchSize: Int? = null,
    @Json(name = "feature_flags") val featureFlags: Map<String, Boolean>? = null,
)
