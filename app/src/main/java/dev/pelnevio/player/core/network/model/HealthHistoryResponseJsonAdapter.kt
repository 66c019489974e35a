/*
 * Converts between HealthHistoryResponse and JSON objects with the keys count, next, previous and
 * results, reusing Moshi adapters fetched once in the constructor. fromJson reads keys in any
 * order, skips unknown ones, and requires count and results to be present and non-null, while next
 * and previous may be absent or null. toJson writes all four keys in a fixed order.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class HealthHistoryResponseJsonAdapter(moshi: Moshi) : JsonAdapter<HealthHistoryResponse>() {
  /**
   * The order of these names fixes the indices selectName returns in fromJson: 0 count, 1 next, 2
   * previous, 3 results, and -1 for any other key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("count", "next", "previous",
      "results")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "count")

  /**
   * Shared by next and previous; the "next" argument only labels the adapter.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "next")

  private val listOfHealthHistoryEntryAdapter: JsonAdapter<List<HealthHistoryEntry>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, HealthHistoryEntry::class.java),
      emptySet(), "results")

  override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("HealthHistoryResponse").append(')') }

  override fun fromJson(reader: JsonReader): HealthHistoryResponse {
    var count: Int? = null
    var next: String? = null
    var previous: String? = null
    var results: List<HealthHistoryEntry>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          count = intAdapter.fromJson(reader)
          // An explicit JSON null for count fails here with unexpectedNull, while a missing key
          // fails later with missingProperty, so the two cases report different errors.
          if (count == null) {
            throw Util.unexpectedNull("count", "count", reader)
          }
        }
        1 -> next = nullableStringAdapter.fromJson(reader)
        2 -> previous = nullableStringAdapter.fromJson(reader)
        3 -> {
          results = listOfHealthHistoryEntryAdapter.fromJson(reader)
          if (results == null) {
            throw Util.unexpectedNull("results", "results", reader)
          }
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Repeated keys simply overwrite the earlier value, so the last occurrence wins.
    return HealthHistoryResponse(
        count = count ?: throw Util.missingProperty("count", "count", reader),
        next = next,
        previous = previous,
        results = results ?: throw Util.missingProperty("results", "results", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: HealthHistoryResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Null next or previous are passed to the writer, which omits them unless its serializeNulls
    // setting is on.
    writer.beginObject()
    writer.name("count")
    intAdapter.toJson(writer, value_.count)
    writer.name("next")
    nullableStringAdapter.toJson(writer, value_.next)
    writer.name("previous")
    nullableStringAdapter.toJson(writer, value_.previous)
    writer.name("results")
    listOfHealthHistoryEntryAdapter.toJson(writer, value_.results)
    writer.endObject()
  }
}
