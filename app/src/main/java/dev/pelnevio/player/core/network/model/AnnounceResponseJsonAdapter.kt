/*
 * Reads and writes AnnounceResponse with Moshi. Keys are matched by their index in options, and a
 * mask records whether screen_id was seen. After the object ends, the mask selects either the
 * direct constructor or a cached default-argument constructor.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused", "UnusedEquals", "RedundantOverride", "LocalVariableName")
internal class AnnounceResponseJsonAdapter(moshi: Moshi) :
    JsonAdapter<AnnounceResponse>() {
  @Volatile
  private var constructorRef: Constructor<AnnounceResponse>? = null

  private val options: JsonReader.Options = JsonReader.Options.of("status", "announced_at",
      "screen_id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "status")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "announcedAt")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "screenId")

  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("AnnounceResponse").append(')') }

  override fun fromJson(reader: JsonReader): AnnounceResponse {
    var status: String? = null
    var announcedAt: String? = null
    var screenId: Int? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status",
              reader)
        }
        1 -> {
          // announcedAt has no default, so it clears no bit, and a missing key is passed as null.
          announcedAt = nullableStringAdapter.fromJson(reader)
        }
        2 -> {
          screenId = nullableIntAdapter.fromJson(reader)
          // screen_id is the third parameter, so it clears bit 2 (value 4).
          mask0 = mask0 and 0xfffffffb.toInt()
        }
      }
    }
    reader.endObject()
    // Only bit 2 can ever be cleared, so this holds exactly when screen_id appeared, even as null.
    // Otherwise the mask stays -1 and the default constructor supplies null for screenId.
    if (mask0 == 0xfffffffb.toInt()) {
      // All parameters with defaults are set, we can call the constructor directly.
      return AnnounceResponse(
          status = status ?: throw Util.missingProperty("status", "status", reader),
          announcedAt = announcedAt,
          screenId = screenId
      )
    } else {
      // We have to use the constructor with the default arguments.
      val localConstructor: Constructor<AnnounceResponse> = this.constructorRef ?:
          AnnounceResponse::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, Int::class.javaObjectType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              this.constructorRef = it }
      // The mask tells the constructor to use screenId's default. status is still required, and
      // the final null fills the marker parameter.
      return localConstructor.newInstance(
          status ?: throw Util.missingProperty("status", "status", reader),
          announcedAt,
          screenId,
          mask0,
          null
      )
    }
  }

  /**
   * A null top-level value is rejected. Otherwise all three keys are written, and a null
   * announced_at or screen_id appears only if the writer serializes nulls.
   */
  override fun toJson(writer: JsonWriter, value_: AnnounceResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("status")
    stringAdapter.toJson(writer, value_.status)
    writer.name("announced_at")
    nullableStringAdapter.toJson(writer, value_.announcedAt)
    writer.name("screen_id")
    nullableIntAdapter.toJson(writer, value_.screenId)
    writer.endObject()
  }
}
