/*
 * Converts HeartbeatRequest to and from JSON with snake_case keys. fromJson reads keys in any
 * order into nullable locals, skips unknown ones, and records in the bit mask mask0 which
 * defaulted parameters appeared. If all nine defaulted keys were seen, it calls the primary
 * constructor directly. Otherwise it calls, through reflection, the constructor Kotlin adds for
 * default arguments, caching it in constructorRef, so that absent keys take their declared
 * defaults. toJson writes all ten keys in a fixed order.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class HeartbeatRequestJsonAdapter(moshi: Moshi) : JsonAdapter<HeartbeatRequest>() {
  /**
   * The position of each name is its case number in fromJson and, for defaulted properties, the
   * bit cleared in mask0: screen_id is bit 0 through app_data at bit 9.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("screen_id", "uptime_seconds",
      "active_seconds", "health_status", "app_version", "free_storage_mb", "temperature_c",
      "session_id", "device_data", "app_data")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "screenId")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java,
      emptySet(), "uptimeSeconds")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "activeSeconds")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "healthStatus")

  /**
   * Shared by app_version and session_id, just as nullableLongAdapter serves both active_seconds
   * and free_storage_mb.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "appVersion")

  private val nullableFloatAdapter: JsonAdapter<Float?> = moshi.adapter(Float::class.javaObjectType,
      emptySet(), "temperatureCelsius")

  private val nullableDeviceDataAdapter: JsonAdapter<DeviceData?> =
      moshi.adapter(DeviceData::class.java, emptySet(), "deviceData")

  private val nullableAppDataAdapter: JsonAdapter<AppData?> =
      moshi.adapter(AppData::class.java, emptySet(), "appData")

  @Volatile
  private var constructorRef: Constructor<HeartbeatRequest>? = null

  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("HeartbeatRequest").append(')') }

  override fun fromJson(reader: JsonReader): HeartbeatRequest {
    var screenId: Int? = null
    var uptimeSeconds: Long? = null
    var activeSeconds: Long? = null
    var healthStatus: String? = null
    var appVersion: String? = null
    var freeStorageMb: Long? = null
    var temperatureCelsius: Float? = null
    var sessionId: String? = null
    var deviceData: DeviceData? = null
    var appData: AppData? = null
    // Starts with every bit set, and each defaulted property that is read clears its bit, so a bit
    // still set means "use the default". For example, input holding only screen_id and
    // uptime_seconds leaves mask0 at -1 and 0xfffffffe, which is 0xfffffffe.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          screenId = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        // uptime_seconds has no default and clears no bit; a JSON null throws here, and a missing
        // key is caught when the object is built.
        1 -> uptimeSeconds = longAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("uptimeSeconds", "uptime_seconds", reader)
        2 -> {
          activeSeconds = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          // An explicit null is rejected even though the property has a default; only omitting the
          // key yields "ok".
          healthStatus = stringAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("healthStatus", "health_status", reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          appVersion = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          freeStorageMb = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          temperatureCelsius = nullableFloatAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          sessionId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          deviceData = nullableDeviceDataAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          appData = nullableAppDataAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // All defaulted properties were present: call the primary constructor directly.
    if (mask0 == 0xfffffc02.toInt()) {
      @Suppress("RemoveExplicitTypeArguments", "UNCHECKED_CAST", "WRONG_NULLABILITY_FOR_JAVA_OVERRIDE")
      return HeartbeatRequest(
          screenId = screenId,
          uptimeSeconds = uptimeSeconds ?: throw Util.missingProperty("uptimeSeconds",
              "uptime_seconds", reader),
          activeSeconds = activeSeconds,
          healthStatus = healthStatus as kotlin.String,
          appVersion = appVersion,
          freeStorageMb = freeStorageMb,
          temperatureCelsius = temperatureCelsius,
          sessionId = sessionId,
          deviceData = deviceData,
          appData = appData,
      )
    } else {
      // The lookup signature lists the ten property types, then an int for the default mask, then
      // the marker type. The types must match the data class parameters in order, or
      // getDeclaredConstructor throws.
      val localConstructor: Constructor<HeartbeatRequest> = this.constructorRef ?:
          HeartbeatRequest::class.java.getDeclaredConstructor(Int::class.javaObjectType,
          Long::class.javaPrimitiveType, Long::class.javaObjectType, String::class.java,
          String::class.java, Long::class.javaObjectType, Float::class.javaObjectType,
          String::class.java, DeviceData::class.java, AppData::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // mask0 tells the constructor which arguments to replace with defaults. For example, if
      // health_status is absent, bit 3 is set, and the null passed for it becomes "ok". The
      // trailing null fills the marker slot.
      return localConstructor.newInstance(
          screenId,
          uptimeSeconds ?: throw Util.missingProperty("uptimeSeconds", "uptime_seconds", reader),
          activeSeconds,
          healthStatus,
          appVersion,
          freeStorageMb,
          temperatureCelsius,
          sessionId,
          deviceData,
          appData,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: HeartbeatRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Null optional fields are still named here, and the writer omits them unless serializeNulls
    // is enabled.
    writer.beginObject()
    writer.name("screen_id")
    nullableIntAdapter.toJson(writer, value_.screenId)
    writer.name("uptime_seconds")
    longAdapter.toJson(writer, value_.uptimeSeconds)
    writer.name("active_seconds")
    nullableLongAdapter.toJson(writer, value_.activeSeconds)
    writer.name("health_status")
    stringAdapter.toJson(writer, value_.healthStatus)
    writer.name("app_version")
    nullableStringAdapter.toJson(writer, value_.appVersion)
    writer.name("free_storage_mb")
    nullableLongAdapter.toJson(writer, value_.freeStorageMb)
    writer.name("temperature_c")
    nullableFloatAdapter.toJson(writer, value_.temperatureCelsius)
    writer.name("session_id")
    nullableStringAdapter.toJson(writer, value_.sessionId)
    writer.name("device_data")
    nullableDeviceDataAdapter.toJson(writer, value_.deviceData)
    writer.name("app_data")
    nullableAppDataAdapter.toJson(writer, value_.appData)
    writer.endObject()
  }
}
