/*
 * Converts DeviceStatusResponse to and from JSON by matching keys through an options table and
 * reading each one with a shared per-type adapter. fromJson tracks in a bit mask only the two
 * properties that carry defaults, screen_id and screen_status, and requires that status be present
 * and non-null. When both defaulted keys appeared it calls the constructor directly; otherwise it
 * reaches the synthetic default-argument constructor by reflection and caches it across calls.
 * toJson writes all seven keys in a fixed order.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class DeviceStatusResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<DeviceStatusResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("status", "screen_id", "device_id",
      "access_token", "access_code", "operating_hours", "screen_status")

  /**
   * This non-null String adapter is used only for status; the other String properties go through
   * nullableStringAdapter.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "status")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "screenId")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "deviceId")

  private val nullableOperatingHoursAdapter: JsonAdapter<OperatingHours?> =
      moshi.adapter(OperatingHours::class.java, emptySet(), "operatingHours")

  @Volatile
  private var constructorRef: Constructor<DeviceStatusResponse>? = null

  public override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("DeviceStatusResponse").append(')')
  }

  public override fun fromJson(reader: JsonReader): DeviceStatusResponse {
    var status: String? = null
    var screenId: Int? = null
    var deviceId: String? = null
    var accessToken: String? = null
    var accessCode: String? = null
    var operatingHours: OperatingHours? = null
    var screenStatus: String? = null
    // Only bits 0x2 (screen_id, index 1) and 0x40 (screen_status, index 6) are ever cleared,
    // because only those parameters have defaults. device_id, access_token, access_code and
    // operating_hours simply stay null when absent.
    var mask0 = -1

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null for status fails here at once with unexpectedNull, while an absent
        // status is caught later by missingProperty when the object is built.
        0 -> status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status",
            reader)
        1 -> {
          screenId = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (2.inv())
        }
        2 -> deviceId = nullableStringAdapter.fromJson(reader)
        3 -> accessToken = nullableStringAdapter.fromJson(reader)
        4 -> accessCode = nullableStringAdapter.fromJson(reader)
        5 -> operatingHours = nullableOperatingHoursAdapter.fromJson(reader)
        6 -> {
          screenStatus = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (0x40.inv())
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xFFFFFFBD is -1 with bits 0x2 and 0x40 cleared. For example, a payload holding only status
    // and screen_id 5 leaves mask0 at 0xFFFFFFFD with bit 0x40 still set, so the reflective branch
    // runs and screenStatus takes its default null.
    if (mask0 == 0xFFFFFFBD.toInt()) {
        // All parameters are provided by the JSON and all non-primitive parameters can be statically checked as non-null.
        @Suppress("UNCHECKED_CAST")
        return DeviceStatusResponse(
            status = status ?: throw Util.missingProperty("status", "status", reader),
            screenId = screenId,
            deviceId = deviceId,
            accessToken = accessToken,
            accessCode = accessCode,
            operatingHours = operatingHours,
            screenStatus = screenStatus
        )
    } else {
        // The parameter list is the seven properties, then the Int mask, then the marker type, and
        // it must follow the primary constructor's order and types. The looked-up constructor is
        // stored in the volatile constructorRef for reuse.
        @Suppress("UNCHECKED_CAST")
        val localConstructor: Constructor<DeviceStatusResponse> = this.constructorRef ?:
            DeviceStatusResponse::class.java.getDeclaredConstructor(String::class.java,
            Int::class.javaObjectType, String::class.java, String::class.java, String::class.java,
            OperatingHours::class.java, String::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        return localConstructor.newInstance(
            status ?: throw Util.missingProperty("status", "status", reader),
            screenId,
            deviceId,
            accessToken,
            accessCode,
            operatingHours,
            screenStatus,
            mask0,
            null
        )
    }
  }

  /**
   * Always emits status through the non-null adapter, then the remaining keys in options order.
   * Null properties follow the writer's serializeNulls setting.
   */
  public override fun toJson(writer: JsonWriter, value_: DeviceStatusResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("status")
    stringAdapter.toJson(writer, value_.status)
    writer.name("screen_id")
    nullableIntAdapter.toJson(writer, value_.screenId)
    writer.name("device_id")
    nullableStringAdapter.toJson(writer, value_.deviceId)
    writer.name("access_token")
    nullableStringAdapter.toJson(writer, value_.accessToken)
    writer.name("access_code")
    nullableStringAdapter.toJson(writer, value_.accessCode)
    writer.name("operating_hours")
    nullableOperatingHoursAdapter.toJson(writer, value_.operatingHours)
    writer.name("screen_status")
    nullableStringAdapter.toJson(writer, value_.screenStatus)
    writer.endObject()
  }
}
