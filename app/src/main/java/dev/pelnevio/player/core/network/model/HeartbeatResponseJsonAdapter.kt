/*
 * Converts between JSON objects and HeartbeatResponse using Moshi. fromJson walks the object's
 * keys once. It matches each key against the options table and hands the value to the shared Int
 * or String adapter. toJson writes the four keys back in a fixed order. Both value adapters are
 * looked up from the Moshi instance once, at construction, and reused by every call in both
 * directions.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * A `JsonAdapter` for [HeartbeatResponse].
 */
@Suppress("DEPRECATION", "unchecked", "UnusedExpression")
public class HeartbeatResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<HeartbeatResponse>() {
  /**
   * selectName returns the position of a key in this list, so the order here must match the when
   * branches in fromJson.
   */
  private val options: JsonReader.Options =
      JsonReader.Options.of("screen_id", "status", "health_status",
      "server_time")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "screenId")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "status")

  override fun fromJson(reader: JsonReader): HeartbeatResponse {
    var screenId: Int? = null
    var status: String? = null
    var healthStatus: String? = null
    var serverTime: String? = null

    reader.beginObject()
    // A key seen twice keeps its last value, and keys never seen stay null, since no field here
    // has a default.
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> screenId = nullableIntAdapter.fromJson(reader)// has custom field name
        1 -> status = nullableStringAdapter.fromJson(reader)
        2 -> healthStatus = nullableStringAdapter.fromJson(reader)// has custom field name
        3 -> serverTime = nullableStringAdapter.fromJson(reader)// has custom field name
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return HeartbeatResponse(
        screenId = screenId,
        status = status,
        healthStatus = healthStatus,
        serverTime = serverTime,
    )
  }

  override fun toJson(writer: JsonWriter, value_: HeartbeatResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("screen_id")
    nullableIntAdapter.toJson(writer, value_.screenId)

    writer.name("status")
    nullableStringAdapter.toJson(writer, value_.status)

    writer.name("health_status")
    nullableStringAdapter.toJson(writer, value_.healthStatus)

    writer.name("server_time")
    nullableStringAdapter.toJson(writer, value_.serverTime)

    writer.endObject()
  }

  /**
   * Capacity 39 is exactly the length of the text built here: 21 + 17 + 1 characters.
   */
  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("HeartbeatResponse").append(')')
  }
}
