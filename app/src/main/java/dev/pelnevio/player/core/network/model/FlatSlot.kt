package dev.pelnevio.player.core.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A time- and day-scoped slot holding a list of assets.
 */
@JsonClass(generateAdapter = true)
data class FlatSlot(
    @Json(name = "start_time") val startTime: String? = null,
    @Json(name = "end_time") val endTime: String? = null,
    @Json(name = "days") val days: List<Int?>? = null,
    @Json(name = "assets") val assets: List<FlatAsset>? = null
)
