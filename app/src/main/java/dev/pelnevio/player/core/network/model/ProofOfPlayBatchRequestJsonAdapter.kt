/*
 * Reads and writes ProofOfPlayBatchRequest as an object holding a single impressions array, and
 * leaves each element to whatever adapter Moshi supplies for Impression.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

public class ProofOfPlayBatchRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ProofOfPlayBatchRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("impressions")

  /**
   * The parameterized List<Impression> type lets Moshi resolve a list adapter that knows its
   * element type, which List::class.java alone would not carry.
   */
  private val listOfImpressionAdapter: JsonAdapter<List<Impression>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Impression::class.java),
      emptySet(), "impressions")

  public override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("ProofOfPlayBatchRequest").append(')')
  }

  public override fun fromJson(reader: JsonReader): ProofOfPlayBatchRequest {
    var impressions: List<Impression>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An empty array is accepted and gives an empty list, while a JSON null throws here.
          impressions = listOfImpressionAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "impressions", "impressions", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // If no impressions key appeared at all, building fails here with a missing-property error.
    return ProofOfPlayBatchRequest(
        impressions = impressions ?: throw Util.missingProperty("impressions", "impressions",
            reader),
    )
  }

  public override fun toJson(writer: JsonWriter, value_: ProofOfPlayBatchRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("impressions")
    // The list is written as a JSON array with one element per impression.
    listOfImpressionAdapter.toJson(writer, value_.impressions)
    writer.endObject()
  }
}
