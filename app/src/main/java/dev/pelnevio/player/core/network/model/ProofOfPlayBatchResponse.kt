package dev.pelnevio.player.core.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Result of a proof-of-play batch upload.
 *
 * All fields are optional; absent fields are read as null.
 */
@JsonClass(generateAdapter = true)
public data class ProofOfPlayBatchResponse(
    @Json(name = "duplicate") val duplicate: Boolean?,
    @Json(name = "idempotency_key") val idempotencyKey: String?,
    @Json(name = "received") val received: Int?,
    @Json(name = "created") val created: Int?,
)
