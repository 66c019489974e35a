/*
 * Carries a campaign id and name, both nullable, read from the JSON keys campaign_id and
 * campaign_name.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AdMetadata(
    @Json(name = "campaign_id") val campaignId: Int?,
    @Json(name = "campaign_name") val campaignName: String?
)
