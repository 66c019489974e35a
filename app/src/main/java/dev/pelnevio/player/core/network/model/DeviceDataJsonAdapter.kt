/*
 * Converts DeviceData to and from JSON objects whose snake_case keys are matched by index through
 * a prebuilt options table. fromJson reads each known key with a shared per-type nullable adapter,
 * skips unknown keys, and records in a bit mask which of the eleven keys appeared. If all eleven
 * appeared it calls the constructor directly; otherwise it calls Kotlin's synthetic
 * default-argument constructor through reflection, passing the mask so that missing parameters
 * take their declared defaults. toJson writes all eleven keys in the same fixed order.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class DeviceDataJsonAdapter(
  moshi: Moshi
) : JsonAdapter<DeviceData>() {
  /**
   * The index of each key here drives both the when branch in fromJson and the bit that branch
   * clears: the key at index i clears bit 1 shl i, so uptime_sec at index 10 clears 0x400.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("cpu_percent", "ram_mb",
      "free_storage_mb", "storage_mb", "temperature_celsius", "temp_celsius", "battery_percent",
      "battery_status", "wifi_signal_dbm", "network_type", "uptime_sec")

  /**
   * One nullable adapter per Kotlin type is shared by every property of that type; this one
   * handles all four Float fields, and a JSON null yields a null property rather than an error.
   */
  private val nullableFloatAdapter: JsonAdapter<Float?> = moshi.adapter(Float::class.javaObjectType,
      emptySet(), "cpuPercent")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "ramMb")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "batteryStatus")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "wifiSignalDbm")

  /**
   * Holds the reflective default-argument constructor after its first lookup so that later partial
   * payloads skip getDeclaredConstructor. The volatile write makes the stored value visible to
   * other threads.
   */
  @Volatile
  private var constructorRef: Constructor<DeviceData>? = null

  public override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("DeviceData").append(')')
  }

  public override fun fromJson(reader: JsonReader): DeviceData {
    var cpuPercent: Float? = null
    var ramMb: Long? = null
    var freeStorageMb: Long? = null
    var storageMb: Long? = null
    var temperatureCelsius: Float? = null
    var tempCelsius: Float? = null
    var batteryPercent: Float? = null
    var batteryStatus: String? = null
    var wifiSignalDbm: Int? = null
    var networkType: String? = null
    var uptimeSec: Long? = null
    // Starts with every bit set, and a bit that stays set means its key never appeared. A key
    // present with an explicit JSON null still clears its bit, so that null replaces any default.
    // A repeated key overwrites the earlier value.
    var mask0 = -1

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          cpuPercent = nullableFloatAdapter.fromJson(reader)
          mask0 = mask0 and (1.inv())
        }
        1 -> {
          ramMb = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and (2.inv())
        }
        2 -> {
          freeStorageMb = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and (4.inv())
        }
        3 -> {
          storageMb = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and (8.inv())
        }
        4 -> {
          temperatureCelsius = nullableFloatAdapter.fromJson(reader)
          mask0 = mask0 and (0x10.inv())
        }
        5 -> {
          tempCelsius = nullableFloatAdapter.fromJson(reader)
          mask0 = mask0 and (0x20.inv())
        }
        6 -> {
          batteryPercent = nullableFloatAdapter.fromJson(reader)
          mask0 = mask0 and (0x40.inv())
        }
        7 -> {
          batteryStatus = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (0x80.inv())
        }
        8 -> {
          wifiSignalDbm = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (0x100.inv())
        }
        9 -> {
          networkType = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (0x200.inv())
        }
        10 -> {
          uptimeSec = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and (0x400.inv())
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xFFFFF800 is -1 with the low eleven bits cleared, which is reached only when every key
    // appeared. For example, a payload with just cpu_percent and ram_mb leaves mask0 at
    // 0xFFFFFFFC, so control goes to the reflective branch.
    if (mask0 == 0xFFFFF800.toInt()) {
        // All parameters are present
        return DeviceData(
            cpuPercent = cpuPercent,
            ramMb = ramMb,
            freeStorageMb = freeStorageMb,
            storageMb = storageMb,
            temperatureCelsius = temperatureCelsius,
            tempCelsius = tempCelsius,
            batteryPercent = batteryPercent,
            batteryStatus = batteryStatus,
            wifiSignalDbm = wifiSignalDbm,
            networkType = networkType,
            uptimeSec = uptimeSec
        )
    } else {
        // The synthetic constructor takes the eleven properties, then the Int mask, then the
        // DefaultConstructorMarker type. This list must stay in step with DeviceData's primary
        // constructor, or the lookup throws NoSuchMethodException.
        @Suppress("UNCHECKED_CAST")
        val localConstructor: Constructor<DeviceData> = this.constructorRef ?:
            DeviceData::class.java.getDeclaredConstructor(Float::class.javaObjectType,
            Long::class.javaObjectType, Long::class.javaObjectType, Long::class.javaObjectType,
            Float::class.javaObjectType, Float::class.javaObjectType, Float::class.javaObjectType,
            String::class.java, Int::class.javaObjectType, String::class.java,
            Long::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // For each bit still set, the passed value is ignored and the declared default is used;
        // the trailing null fills the marker slot.
        return localConstructor.newInstance(
            cpuPercent,
            ramMb,
            freeStorageMb,
            storageMb,
            temperatureCelsius,
            tempCelsius,
            batteryPercent,
            batteryStatus,
            wifiSignalDbm,
            networkType,
            uptimeSec,
            mask0,
            null
        )
    }
  }

  /**
   * Keys are written in options order. Whether null properties appear as explicit nulls or are
   * dropped depends on the writer's serializeNulls setting.
   */
  public override fun toJson(writer: JsonWriter, value_: DeviceData?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("cpu_percent")
    nullableFloatAdapter.toJson(writer, value_.cpuPercent)
    writer.name("ram_mb")
    nullableLongAdapter.toJson(writer, value_.ramMb)
    writer.name("free_storage_mb")
    nullableLongAdapter.toJson(writer, value_.freeStorageMb)
    writer.name("storage_mb")
    nullableLongAdapter.toJson(writer, value_.storageMb)
    writer.name("temperature_celsius")
    nullableFloatAdapter.toJson(writer, value_.temperatureCelsius)
    writer.name("temp_celsius")
    nullableFloatAdapter.toJson(writer, value_.tempCelsius)
    writer.name("battery_percent")
    nullableFloatAdapter.toJson(writer, value_.batteryPercent)
    writer.name("battery_status")
    nullableStringAdapter.toJson(writer, value_.batteryStatus)
    writer.name("wifi_signal_dbm")
    nullableIntAdapter.toJson(writer, value_.wifiSignalDbm)
    writer.name("network_type")
    nullableStringAdapter.toJson(writer, value_.networkType)
    writer.name("uptime_sec")
    nullableLongAdapter.toJson(writer, value_.uptimeSec)
    writer.endObject()
  }
}
