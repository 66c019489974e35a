/*
 * Converts PairingClaimResponse to and from JSON for seven keys. Of these, status, screen_id and
 * device_id must be present and non-null, and the other four may be null. fromJson fills local
 * variables while scanning the object and clears a mask bit for each defaulted parameter it sees.
 * It then uses the primary constructor when all defaulted keys appeared, or a cached reflected
 * defaults constructor otherwise. toJson always writes all seven keys in declaration order.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Moshi adapter for [PairingClaimResponse] using the declared `@Json` names.
 */
class PairingClaimResponseJsonAdapter(moshi: Moshi) : JsonAdapter<PairingClaimResponse>() {

  /**
   * Each name's index is the branch number in fromJson and also the parameter's bit position in
   * mask0, so reordering these names breaks both.
   */
  private val options = JsonReader.Options.of(
    "status",
    "screen_id",
    "device_id",
    "screen_status",
    "message",
    "team_id",
    "team_name"
  )

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "status")
  /**
   * Reads a non-null integer, so a JSON null for screen_id comes back as null and is rejected in
   * fromJson.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "screenId")
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "screenStatus")
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "teamId")

  @Volatile private var constructorRef: Constructor<PairingClaimResponse>? = null

  override fun fromJson(reader: JsonReader): PairingClaimResponse? {
    var status: String? = null
    var screenId: Int? = null
    var deviceId: String? = null
    var screenStatus: String? = null
    var message: String? = null
    var teamId: Int? = null
    var teamName: String? = null
    // A set bit asks the constructor for that parameter's default; only bits 3, 5 and 6 belong to
    // defaulted parameters and can be cleared.
    var mask0: Int = -1

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> status = stringAdapter.fromJson(reader)
          ?: throw Util.unexpectedNull("status", "status", reader)
        1 -> screenId = intAdapter.fromJson(reader)
          ?: throw Util.unexpectedNull("screenId", "screen_id", reader)
        2 -> deviceId = stringAdapter.fromJson(reader)
          ?: throw Util.unexpectedNull("deviceId", "device_id", reader)
        3 -> {
          screenStatus = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xFFFFFFF7.toInt() // clear bit 3 (0-indexed)
        }
        4 -> {
          message = nullableStringAdapter.fromJson(reader)
          // `message` has no default but is nullable, so a missing key simply leaves it null.
        }
        5 -> {
          teamId = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xFFFFFFDF.toInt() // clear bit 5
        }
        6 -> {
          teamName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xFFFFFFBF.toInt() // clear bit 6
        }
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()

    // 0xFFFFFF97 is -1 with bits 3, 5 and 6 cleared (0x08 + 0x20 + 0x40 = 0x68). Bit 4 for message
    // stays set because message has no default. For example, a body with screen_status and team_id
    // but no team_name yields 0xFFFFFFD7, so the else branch runs and bit 6 makes teamName fall
    // back to null.
    if (mask0 == 0xFFFFFF97.toInt()) {
      return PairingClaimResponse(
        status = status ?: throw Util.missingProperty("status", "status", reader),
        screenId = screenId ?: throw Util.missingProperty("screenId", "screen_id", reader),
        deviceId = deviceId ?: throw Util.missingProperty("deviceId", "device_id", reader),
        screenStatus = screenStatus,
        message = message,
        teamId = teamId,
        teamName = teamName,
      )
    } else {
      // These types must mirror the synthetic constructor: a primitive int for the non-null
      // screenId, a boxed Integer for teamId, then the int mask and the marker. Any mismatch makes
      // the lookup throw NoSuchMethodException.
      val localConstructor: Constructor<PairingClaimResponse> = this.constructorRef
        ?: PairingClaimResponse::class.java.getDeclaredConstructor(
          String::class.java,
          Int::class.javaPrimitiveType,
          String::class.java,
          String::class.java,
          String::class.java,
          Int::class.javaObjectType,
          String::class.java,
          Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { this.constructorRef = it }
      // Required values are still checked for absence here, so a missing status, screen_id or
      // device_id throws before the reflective call.
      return localConstructor.newInstance(
        status ?: throw Util.missingProperty("status", "status", reader),
        screenId ?: throw Util.missingProperty("screenId", "screen_id", reader),
        deviceId ?: throw Util.missingProperty("deviceId", "device_id", reader),
        screenStatus,
        message,
        teamId,
        teamName,
        mask0,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: PairingClaimResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("status")
    stringAdapter.toJson(writer, value_.status)
    writer.name("screen_id")
    intAdapter.toJson(writer, value_.screenId)
    writer.name("device_id")
    stringAdapter.toJson(writer, value_.deviceId)
    writer.name("screen_status")
    nullableStringAdapter.toJson(writer, value_.screenStatus)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value_.message)
    writer.name("team_id")
    nullableIntAdapter.toJson(writer, value_.teamId)
    writer.name("team_name")
    nullableStringAdapter.toJson(writer, value_.teamName)
    writer.endObject()
  }

  /**
   * The capacity 42 matches the built string: 21 characters of prefix, 20 for the type name and 1
   * for the closing parenthesis.
   */
  override fun toString(): String = buildString(42) {
    append("GeneratedJsonAdapter(").append("PairingClaimResponse").append(')')
  }
}
