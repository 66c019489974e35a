/*
 * Converts PlayerTokenRequest to and from JSON. fromJson collects the two required fields, skips
 * unknown keys, and fails if either field is null or missing. toJson writes both keys.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PlayerTokenRequestJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PlayerTokenRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("screen_id", "access_code")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "screenId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "accessCode")

  override fun toString(): String = "GeneratedJsonAdapter(${"PlayerTokenRequest"})"

  /**
   * The locals are nullable so that an absent key can be detected after the loop. A repeated key
   * overwrites the earlier value.
   */
  override fun fromJson(reader: JsonReader): PlayerTokenRequest {
    var screenId: Int? = null
    var accessCode: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null fails at once, and the error names both the Kotlin property and
          // the JSON key.
          screenId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("screenId",
              "screen_id", reader)
        }
        1 -> {
          accessCode = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("accessCode",
              "access_code", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Missing keys are reported only after the whole object has been consumed. For example,
    // {"screen_id": 5} fails on accessCode.
    return PlayerTokenRequest(
        screenId = screenId ?: throw Util.missingProperty("screenId", "screen_id", reader),
        accessCode = accessCode ?: throw Util.missingProperty("accessCode", "access_code", reader)
    )
  }

  /**
   * Both properties are non-null, so each key is always followed by a concrete value.
   */
  override fun toJson(writer: JsonWriter, value_: PlayerTokenRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("screen_id")
    intAdapter.toJson(writer, value_.screenId)
    writer.name("access_code")
    stringAdapter.toJson(writer, value_.accessCode)
    writer.endObject()
  }
}
