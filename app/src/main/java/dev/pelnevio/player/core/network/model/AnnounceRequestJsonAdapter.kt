/*
 * Converts AnnounceRequest objects to and from JSON objects with snake_case keys, using Moshi.
 * Reading walks the object once and matches each key against a fixed option list. Each value goes
 * into a local, and a mask bit is cleared for every parameter that can fall back to a default.
 * After the object ends, the mask selects either the plain constructor or a reflective
 * default-argument constructor, which is looked up once and then cached. Writing emits all
 * nineteen keys in a fixed order through four shared value adapters.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused", "UnusedEquals", "RedundantOverride", "LocalVariableName")
internal class AnnounceRequestJsonAdapter(moshi: Moshi) : JsonAdapter<AnnounceRequest>() {
  @Volatile
  private var constructorRef: Constructor<AnnounceRequest>? = null

  /**
   * The position of each name is the index selectName returns in fromJson, so both the when
   * branches and the mask bits depend on this order. Inserting or reordering a name means
   * renumbering both.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("mac_address", "pairing_code",
      "device_type", "app_version", "manufacturer", "model", "os_version", "screen_width",
      "screen_height", "screen_inches", "timezone", "locale", "total_ram_gb", "total_space_gb",
      "serial_number", "uptime", "gps_latitude", "gps_longitude", "location")

  /**
   * Shared by the four non-null string fields (mac_address, pairing_code, device_type,
   * app_version). fromJson turns a null result from it into Util.unexpectedNull.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "macAddress")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "manufacturer")

  /**
   * Boxed Int adapter, so an explicit JSON null can be kept as null rather than 0.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "screenWidth")

  private val nullableDoubleAdapter: JsonAdapter<Double?> =
      moshi.adapter(Double::class.javaObjectType, emptySet(), "screenInches")

  /**
   * The builder is presized to 37, the exact length of "GeneratedJsonAdapter(AnnounceRequest)".
   */
  override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("AnnounceRequest").append(')') }

  /**
   * Values are held in nullable locals because keys may come in any order, be omitted or repeat,
   * and a repeated key keeps its last value. Required fields are checked only after the whole
   * object is consumed.
   */
  override fun fromJson(reader: JsonReader): AnnounceRequest {
    var macAddress: String? = null
    var pairingCode: String? = null
    var deviceType: String? = null
    var appVersion: String? = null
    var manufacturer: String? = null
    var model: String? = null
    var osVersion: String? = null
    var screenWidth: Int? = null
    var screenHeight: Int? = null
    var screenInches: Double? = null
    var timezone: String? = null
    var locale: String? = null
    var totalRamGb: Int? = null
    var totalSpaceGb: Int? = null
    var serialNumber: String? = null
    var uptime: String? = null
    var gpsLatitude: Double? = null
    var gpsLongitude: Double? = null
    var location: String? = null
    // Bit i stands for constructor parameter i and starts set, meaning "use the default". Each
    // branch clears its bit once a value is read. For example, reading only the required keys plus
    // model clears bit 5 alone, which leaves 0xffffffdf.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // A result of -1 means the name is not in options. Skipping both the name and the value
      // keeps the reader aligned on the next key.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // Required keys clear no bit. Their absence is caught later by missingProperty, and an
          // explicit JSON null fails here with unexpectedNull.
          macAddress = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("macAddress",
              "mac_address", reader)
        }
        1 -> {
          pairingCode = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("pairingCode",
              "pairing_code", reader)
        }
        2 -> {
          deviceType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceType",
              "device_type", reader)
          // device_type may not be null, but it still clears bit 2 (value 4), so when the key is
          // absent the constructor's default for that parameter is used.
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          appVersion = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appVersion",
              "app_version", reader)
        }
        4 -> {
          manufacturer = nullableStringAdapter.fromJson(reader)
          // An explicit JSON null still clears bit 4, so the constructor receives null rather than
          // the property's default.
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          model = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          osVersion = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          screenWidth = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          screenHeight = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          screenInches = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          timezone = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        11 -> {
          locale = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffff7ff.toInt()
        }
        12 -> {
          totalRamGb = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffefff.toInt()
        }
        13 -> {
          totalSpaceGb = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffdfff.toInt()
        }
        14 -> {
          serialNumber = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffbfff.toInt()
        }
        15 -> {
          uptime = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffff7fff.toInt()
        }
        16 -> {
          gpsLatitude = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffeffff.toInt()
        }
        17 -> {
          gpsLongitude = nullableDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffdffff.toInt()
        }
        18 -> {
          location = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffbffff.toInt()
        }
      }
    }
    reader.endObject()
    // 0xfff8000b has only bits 0, 1, 3 and 19 through 31 set, so it matches only when bits 2 and 4
    // through 18 were all cleared. The cast of deviceType needs no null check because bit 2 is
    // cleared only after a non-null value is stored.
    if (mask0 == 0xfff8000b.toInt()) {
      // All parameters with defaults are set, we can call the constructor directly.
      return AnnounceRequest(
          macAddress = macAddress ?: throw Util.missingProperty("macAddress", "mac_address",
              reader),
          pairingCode = pairingCode ?: throw Util.missingProperty("pairingCode", "pairing_code",
              reader),
          deviceType = deviceType as String,
          appVersion = appVersion ?: throw Util.missingProperty("appVersion", "app_version",
              reader),
          manufacturer = manufacturer,
          model = model,
          osVersion = osVersion,
          screenWidth = screenWidth,
          screenHeight = screenHeight,
          screenInches = screenInches,
          timezone = timezone,
          locale = locale,
          totalRamGb = totalRamGb,
          totalSpaceGb = totalSpaceGb,
          serialNumber = serialNumber,
          uptime = uptime,
          gpsLatitude = gpsLatitude,
          gpsLongitude = gpsLongitude,
          location = location
      )
    } else {
      // We have to use the constructor with the default arguments.
      val localConstructor: Constructor<AnnounceRequest> = this.constructorRef ?:
          AnnounceRequest::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, Int::class.javaObjectType, Int::class.javaObjectType,
          Double::class.javaObjectType, String::class.java, String::class.java,
          Int::class.javaObjectType, Int::class.javaObjectType, String::class.java,
          String::class.java, Double::class.javaObjectType, Double::class.javaObjectType,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              // The lookup lists the nineteen field types, then the Int mask, then the marker
              // type, matching the signature Kotlin gives a constructor with default arguments.
              this.constructorRef = it }
      // Arguments whose bit is still set are replaced by their defaults, so a null deviceType is
      // harmless when device_type was absent. The three required strings are still checked, and
      // the trailing null fills the marker slot.
      return localConstructor.newInstance(
          macAddress ?: throw Util.missingProperty("macAddress", "mac_address", reader),
          pairingCode ?: throw Util.missingProperty("pairingCode", "pairing_code", reader),
          deviceType,
          appVersion ?: throw Util.missingProperty("appVersion", "app_version", reader),
          manufacturer,
          model,
          osVersion,
          screenWidth,
          screenHeight,
          screenInches,
          timezone,
          locale,
          totalRamGb,
          totalSpaceGb,
          serialNumber,
          uptime,
          gpsLatitude,
          gpsLongitude,
          location,
          mask0,
          null
      )
    }
  }

  /**
   * A null top-level value is rejected instead of being written as JSON null.
   */
  override fun toJson(writer: JsonWriter, value_: AnnounceRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys follow the order of options, one per property, including optional properties that are
    // null. Whether those null pairs reach the output depends on the writer's serializeNulls
    // setting.
    writer.beginObject()
    writer.name("mac_address")
    stringAdapter.toJson(writer, value_.macAddress)
    writer.name("pairing_code")
    stringAdapter.toJson(writer, value_.pairingCode)
    writer.name("device_type")
    stringAdapter.toJson(writer, value_.deviceType)
    writer.name("app_version")
    stringAdapter.toJson(writer, value_.appVersion)
    writer.name("manufacturer")
    nullableStringAdapter.toJson(writer, value_.manufacturer)
    writer.name("model")
    nullableStringAdapter.toJson(writer, value_.model)
    writer.name("os_version")
    nullableStringAdapter.toJson(writer, value_.osVersion)
    writer.name("screen_width")
    nullableIntAdapter.toJson(writer, value_.screenWidth)
    writer.name("screen_height")
    nullableIntAdapter.toJson(writer, value_.screenHeight)
    writer.name("screen_inches")
    nullableDoubleAdapter.toJson(writer, value_.screenInches)
    writer.name("timezone")
    nullableStringAdapter.toJson(writer, value_.timezone)
    writer.name("locale")
    nullableStringAdapter.toJson(writer, value_.locale)
    writer.name("total_ram_gb")
    nullableIntAdapter.toJson(writer, value_.totalRamGb)
    writer.name("total_space_gb")
    nullableIntAdapter.toJson(writer, value_.totalSpaceGb)
    writer.name("serial_number")
    nullableStringAdapter.toJson(writer, value_.serialNumber)
    writer.name("uptime")
    nullableStringAdapter.toJson(writer, value_.uptime)
    writer.name("gps_latitude")
    nullableDoubleAdapter.toJson(writer, value_.gpsLatitude)
    writer.name("gps_longitude")
    nullableDoubleAdapter.toJson(writer, value_.gpsLongitude)
    writer.name("location")
    nullableStringAdapter.toJson(writer, value_.location)
    writer.endObject()
  }
}
