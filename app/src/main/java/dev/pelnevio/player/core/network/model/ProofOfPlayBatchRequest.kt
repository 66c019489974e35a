package dev.pelnevio.player.core.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Batch of proof-of-play impressions.
 */
@JsonClass(generateAdapter = true)
public data class ProofOfPlayBatchRequest(
    @Json(name = "impressions") val impressions: List<Impression>,
)
