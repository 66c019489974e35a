/*
 * Holds a result count, nullable next and previous strings, and a list of HealthHistoryEntry.
 * count and results are non-null and have no defaults.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class HealthHistoryResponse(
  @Json(name = "count")
  val count: Int,
  @Json(name = "next")
  val next: String?,
  @Json(name = "previous")
  val previous: String?,
  @Json(name = "results")
  val results: List<HealthHistoryEntry>,
)
