/*
 * Converts PlayerTokenResponse to and from a JSON object with five snake_case keys. The options
 * table turns each key into an index. fromJson collects the values into nullable locals and builds
 * the object only after the whole JSON object has been read. toJson writes the fields back in a
 * fixed order, using the same adapters for each type. All five fields are required.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class PlayerTokenResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PlayerTokenResponse>() {
  /**
   * Order matters here, because selectName returns the key's position in this list, so positions 0
   * to 4 must match the branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("access_token", "token_type",
      "expires_in", "screen_id", "device_id")

  /**
   * This one adapter serves accessToken, tokenType and deviceId, and the name given is only that
   * of the first field.
   */
  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "accessToken")

  private val longAdapter: JsonAdapter<Long> =
      moshi.adapter(Long::class.java, emptySet(), "expiresIn")

  private val intAdapter: JsonAdapter<Int> =
      moshi.adapter(Int::class.java, emptySet(), "screenId")

  public override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("PlayerTokenResponse").append(')')
  }

  public override fun fromJson(reader: JsonReader): PlayerTokenResponse {
    // Each local stays null until its key is seen, so a missing key can be detected at the end; if
    // a key repeats, the later value wins.
    var accessToken: String? = null
    var tokenType: String? = null
    var expiresIn: Long? = null
    var screenId: Int? = null
    var deviceId: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null fails here straight away, before the missing-property check is
          // ever reached.
          accessToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("accessToken",
              "access_token", reader)
        }
        1 -> {
          tokenType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tokenType",
              "token_type", reader)
        }
        2 -> {
          expiresIn = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("expiresIn",
              "expires_in", reader)
        }
        3 -> {
          screenId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("screenId",
              "screen_id", reader)
        }
        4 -> {
          deviceId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceId",
              "device_id", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Unrecognized keys are skipped with their whole value, so extra server fields do not
          // break parsing.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Any key never seen fails here, after endObject; for example, an object with every key except
    // device_id throws for deviceId.
    return PlayerTokenResponse(
        accessToken = accessToken ?: throw Util.missingProperty("accessToken", "access_token",
            reader),
        tokenType = tokenType ?: throw Util.missingProperty("tokenType", "token_type", reader),
        expiresIn = expiresIn ?: throw Util.missingProperty("expiresIn", "expires_in", reader),
        screenId = screenId ?: throw Util.missingProperty("screenId", "screen_id", reader),
        deviceId = deviceId ?: throw Util.missingProperty("deviceId", "device_id", reader),
    )
  }

  public override fun toJson(writer: JsonWriter, value_: PlayerTokenResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // All five keys are written every time, in the same order as options.
    writer.beginObject()
    writer.name("access_token")
    stringAdapter.toJson(writer, value_.accessToken)
    writer.name("token_type")
    stringAdapter.toJson(writer, value_.tokenType)
    writer.name("expires_in")
    longAdapter.toJson(writer, value_.expiresIn)
    writer.name("screen_id")
    intAdapter.toJson(writer, value_.screenId)
    writer.name("device_id")
    stringAdapter.toJson(writer, value_.deviceId)
    writer.endObject()
  }
}
