/*
 * Converts HealthHistoryEntry to and from a JSON object with six snake_case keys, each value
 * handled by an inner Moshi adapter. fromJson reads the keys in one pass and rejects a null or
 * missing reported_at. It tracks only screen_id and created_at in a mask, because those parameters
 * have defaults. It then calls the plain constructor when both keys were present and a cached
 * default-argument constructor otherwise; toJson emits all six keys in a fixed order.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class HealthHistoryEntryJsonAdapter(
  moshi: Moshi
) : JsonAdapter<HealthHistoryEntry>() {
  private val options: JsonReader.Options = JsonReader.Options.of("reported_at", "health_status",
      "device_data", "app_data", "screen_id", "created_at")

  /**
   * This non-null adapter serves reportedAt only; the nullableStringAdapter below serves both
   * healthStatus and createdAt.
   */
  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "reportedAt")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "healthStatus")

  private val nullableDeviceDataAdapter: JsonAdapter<DeviceData?> =
      moshi.adapter(DeviceData::class.java, emptySet(), "deviceData")

  private val nullableAppDataAdapter: JsonAdapter<AppData?> =
      moshi.adapter(AppData::class.java, emptySet(), "appData")

  private val nullableIntAdapter: JsonAdapter<Int?> =
      moshi.adapter(Int::class.javaObjectType, emptySet(), "screenId")

  @Volatile
  private var constructorRef: Constructor<HealthHistoryEntry>? = null

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("HealthHistoryEntry").append(')') }

  override fun fromJson(reader: JsonReader): HealthHistoryEntry {
    var reportedAt: String? = null
    var healthStatus: String? = null
    var deviceData: DeviceData? = null
    var appData: AppData? = null
    var screenId: Int? = null
    var createdAt: String? = null
    // Bits 4 and 5 match screenId and createdAt, the fifth and sixth constructor parameters. The
    // other bits never change, because their parameters have no default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          reportedAt = stringAdapter.fromJson(reader)
          // A key that is present with a JSON null fails here, with an exception naming both the
          // property and the JSON key. A key that is absent is caught after the loop by
          // missingProperty.
          if (reportedAt == null) {
            throw Util.unexpectedNull("reportedAt", "reported_at", reader)
          }
        }
        1 -> {
          healthStatus = nullableStringAdapter.fromJson(reader)
        }
        // When health_status, device_data or app_data is absent, the value stays null and is
        // passed as null, since these parameters have no default.
        2 -> {
          deviceData = nullableDeviceDataAdapter.fromJson(reader)
        }
        3 -> {
          appData = nullableAppDataAdapter.fromJson(reader)
        }
        4 -> {
          screenId = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          createdAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: an object without created_at leaves the mask at 0xffffffef with bit 5 still set.
    // This test then fails, and the reflective call gives createdAt its default of null.
    if (mask0 == 0xffffffcf.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return HealthHistoryEntry(
          reportedAt = reportedAt ?: throw Util.missingProperty("reportedAt", "reported_at", reader)
,
          healthStatus = healthStatus,
          deviceData = deviceData,
          appData = appData,
          screenId = screenId,
          createdAt = createdAt
      )
    }
    // The boxed Integer for screenId and the primitive int for the mask must match the
    // constructor's signature, or getDeclaredConstructor throws NoSuchMethodException.
    val localConstructor: Constructor<HealthHistoryEntry> = this.constructorRef ?:
        HealthHistoryEntry::class.java.getDeclaredConstructor(String::class.java, String::class.java,
        DeviceData::class.java, AppData::class.java, Int::class.javaObjectType, String::class.java,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it }
    return localConstructor.newInstance(
        reportedAt ?: throw Util.missingProperty("reportedAt", "reported_at", reader),
        healthStatus,
        deviceData,
        appData,
        screenId,
        createdAt,
        mask0,
        /* DefaultConstructorMarker */ null
    )
  }

  /**
   * Throws on a null entry instead of writing JSON null; callers that need nulls wrap this adapter
   * with nullSafe.
   */
  override fun toJson(writer: JsonWriter, value_: HealthHistoryEntry?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("reported_at")
    stringAdapter.toJson(writer, value_.reportedAt)
    writer.name("health_status")
    nullableStringAdapter.toJson(writer, value_.healthStatus)
    writer.name("device_data")
    nullableDeviceDataAdapter.toJson(writer, value_.deviceData)
    writer.name("app_data")
    nullableAppDataAdapter.toJson(writer, value_.appData)
    writer.name("screen_id")
    nullableIntAdapter.toJson(writer, value_.screenId)
    writer.name("created_at")
    nullableStringAdapter.toJson(writer, value_.createdAt)
    writer.endObject()
  }
}
