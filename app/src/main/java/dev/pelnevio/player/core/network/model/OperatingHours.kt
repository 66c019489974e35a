/*
 * Holds the required wake and sleep strings read from the JSON keys of the same names.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class OperatingHours(
    @Json(name = "wake")  val wake: String,
    @Json(name = "sleep") val sleep: String
)
