/*
 * Holds one playback slot of a loop: index, duration_s and status have no defaults, while next_ad,
 * start_time, end_time and days default to null when absent.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class ScheduleSlot(
  @Json(name = "index") public val index: Int,
  @Json(name = "duration_s") public val durationS: Int,
  @Json(name = "status") public val status: String,
  @Json(name = "next_ad") public val nextAd: SlotNextAd? = null,
  @Json(name = "start_time") public val startTime: String? = null,
  @Json(name = "end_time") public val endTime: String? = null,
  @Json(name = "days") public val days: List<String>? = null,
)
