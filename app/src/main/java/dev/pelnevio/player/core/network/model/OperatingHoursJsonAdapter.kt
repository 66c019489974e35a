/*
 * Converts OperatingHours to and from a JSON object whose two keys, wake and sleep, are both
 * required strings. fromJson reads the keys in any order, matches them by index against options
 * and skips unknown keys. It throws if either value is JSON null or absent, while toJson always
 * writes both keys in a fixed order. Both directions share one String adapter obtained from the
 * Moshi instance.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Moshi adapter for [OperatingHours] using the JSON keys "wake" and "sleep".
 */
class OperatingHoursJsonAdapter(moshi: Moshi) : JsonAdapter<OperatingHours>() {

  /**
   * The position of each name here is the index that selectName returns, so 0 must stay wake and 1
   * must stay sleep in the when branches of fromJson.
   */
  private val options = JsonReader.Options.of("wake", "sleep")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "wake")

  override fun fromJson(reader: JsonReader): OperatingHours? {
    var wake: String? = null
    var sleep: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> wake = stringAdapter.fromJson(reader)
          ?: throw Util.unexpectedNull("wake", "wake", reader)
        1 -> sleep = stringAdapter.fromJson(reader)
          ?: throw Util.unexpectedNull("sleep", "sleep", reader)
        -1 -> { reader.skipName(); reader.skipValue() }
      }
    }
    reader.endObject()

    // Absence is checked only after the whole object has been consumed, so a missing key throws
    // here rather than inside the loop.
    return OperatingHours(
      wake = wake ?: throw Util.missingProperty("wake", "wake", reader),
      sleep = sleep ?: throw Util.missingProperty("sleep", "sleep", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: OperatingHours?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("wake")
    stringAdapter.toJson(writer, value_.wake)
    writer.name("sleep")
    stringAdapter.toJson(writer, value_.sleep)
    writer.endObject()
  }

  /**
   * The capacity 36 is the exact result length: 21 characters of prefix, 14 for the type name and
   * 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(36) {
    append("GeneratedJsonAdapter(").append("OperatingHours").append(')')
  }
}
