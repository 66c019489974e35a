package dev.pelnevio.player.core.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The loops getter builds a new list on every access. loopsField takes precedence even when it is
 * empty, and then the flat slots are ignored.
 */
@JsonClass(generateAdapter = true)
public data class ScheduleResponse(
  @Json(name = "screen_id") public val screenId: Int?,
  @Json(name = "loops") public val loopsField: List<ScheduleLoop>? = null,
  @Json(name = "version") public val version: Int? = null,
  @Json(name = "background_audio") public val backgroundAudio: String? = null,
  @Json(name = "slots") public val slots: List<FlatSlot>? = null,
) {
  /**
   * Top-level loops. Responses with [loopsField] return it directly; flat-mode responses (`slots`
   * key) are synthesised into a single loop whose version comes from the [version] field (default 1)
   * and whose [ScheduleLoop.versionUpdatedAt] is null. Without either, the list is empty.
   */
  public val loops: List<ScheduleLoop>
    get() = if (loopsField != null) loopsField else if (slots == null) emptyList() else listOf(ScheduleLoop(
            loopId = 1,
            name = "Synthesized Loop",
            version = version ?: 1,
            versionUpdatedAt = null,
            slots = slots.mapIndexed { index, flatSlot ->
                val firstAsset = flatSlot.assets?.firstOrNull()
                // Only the first asset of each flat slot is used and any further assets are
                // dropped. A slot with no assets gets the status "EMPTY".
                val action = if (firstAsset != null) {
                    "DIRECT"
                } else {
                    "EMPTY"
                }
                
                // requestId falls back to the asset id when the checksum is null.
                val adRef = firstAsset?.let { asset ->
                    SlotNextAd(
                        requestId = asset.checksum ?: asset.id,
                        creativeIdField = asset.id,
                        creativeUrl = asset.uri,
                        durationS = asset.duration,
                        cacheTtlS = asset.cacheTtl,
                        validFrom = asset.validFrom,
                        validUntil = asset.validUntil
                    )
                }
                // Uses 30 seconds when there is no asset or the asset has no duration.
                val duration = firstAsset?.duration ?: 30
                
                val startTime = flatSlot.startTime
                val endTime = flatSlot.endTime
                val days = flatSlot.days?.map { it.toString() }

                // index is the slot's position in the flat list, starting at 0.
                ScheduleSlot(
                    index = index,
                    durationS = duration,
                    status = action,
                    nextAd = adRef,
                    startTime = startTime,
                    endTime = endTime,
                    days = days
                )
            }
        ))
}
