/*
 * Converts AdMetadata to and from a JSON object with Moshi, matching keys through a prebuilt
 * options table and passing each value to a nullable Int or String adapter. Reading fills local
 * variables as keys arrive, in any order, and builds the object only after the object closes.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class AdMetadataJsonAdapter(moshi: Moshi) : JsonAdapter<AdMetadata>() {
    /**
     * The index order here drives the branches in fromJson: 0 means campaign_id and 1 means
     * campaign_name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("campaign_id", "campaign_name")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(
        Int::class.javaObjectType,
        emptySet(),
        "campaignId"
    )

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "campaignName"
    )

    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("AdMetadata").append(')')
    }

    override fun fromJson(reader: JsonReader): AdMetadata {
        // A key that never appears stays null, so an empty object {} yields AdMetadata(null,
        // null).
        var campaignId: Int? = null
        var campaignName: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> campaignId = nullableIntAdapter.fromJson(reader)
                1 -> campaignName = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        return AdMetadata(
            campaignId = campaignId,
            campaignName = campaignName
        )
    }

    override fun toJson(writer: JsonWriter, value: AdMetadata?) {
        // Only a null AdMetadata is refused here; its null fields still go to the inner adapters.
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")

        writer.beginObject()
        writer.name("campaign_id")
        nullableIntAdapter.toJson(writer, value.campaignId)

        writer.name("campaign_name")
        nullableStringAdapter.toJson(writer, value.campaignName)

        writer.endObject()
    }
}
