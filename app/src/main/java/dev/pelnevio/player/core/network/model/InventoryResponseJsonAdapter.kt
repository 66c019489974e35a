/*
 * Converts InventoryResponse to and from JSON with Moshi. fromJson reads each known key into a
 * nullable local, skips unknown ones, and then calls the constructor directly, since no parameter
 * has a default. Only status must be present and non-null; the other five fields become null when
 * absent or null. toJson writes all six keys in a fixed order.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress("DEPRECATION")
public class InventoryResponseJsonAdapter(moshi: Moshi) :
    JsonAdapter<InventoryResponse>() {
  /**
   * Index order here matches the when branches in fromJson, from status at 0 to updated_at at 5.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("status", "screen_id", "device_id",
      "created", "inventory_version", "updated_at")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "status")

  /**
   * Shared by screenId and inventoryVersion, since both are nullable Int.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "screenId")

  /**
   * Also reused for updatedAt.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "deviceId")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "created")

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("InventoryResponse").append(')')
  }

  override fun fromJson(reader: JsonReader): InventoryResponse {
    var status: String? = null
    var screenId: Int? = null
    var deviceId: String? = null
    var created: Boolean? = null
    var inventoryVersion: Int? = null
    var updatedAt: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Duplicate keys keep the last value read.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // status is the only field that rejects an explicit JSON null.
          status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status", "status",
              reader)
        }
        1 -> {
          // JSON null and an absent key both leave null here, so the two cases cannot be told
          // apart afterward.
          screenId = nullableIntAdapter.fromJson(reader)
        }
        2 -> {
          deviceId = nullableStringAdapter.fromJson(reader)
        }
        3 -> {
          created = nullableBooleanAdapter.fromJson(reader)
        }
        4 -> {
          inventoryVersion = nullableIntAdapter.fromJson(reader)
        }
        5 -> {
          updatedAt = nullableStringAdapter.fromJson(reader)
        }
      }
    }
    reader.endObject()
    // Example: {"status":"ok"} yields status "ok" with the other five fields null; {} throws from
    // missingProperty.
    return InventoryResponse(
        status = status ?: throw Util.missingProperty("status", "status", reader),
        screenId = screenId,
        deviceId = deviceId,
        created = created,
        inventoryVersion = inventoryVersion,
        updatedAt = updatedAt
    )
  }

  override fun toJson(writer: JsonWriter, value: InventoryResponse?) {
    // Null values are rejected; wrapping with nullSafe() lets null be written.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("status")
    stringAdapter.toJson(writer, value.status)
    writer.name("screen_id")
    nullableIntAdapter.toJson(writer, value.screenId)
    writer.name("device_id")
    nullableStringAdapter.toJson(writer, value.deviceId)
    writer.name("created")
    nullableBooleanAdapter.toJson(writer, value.created)
    writer.name("inventory_version")
    nullableIntAdapter.toJson(writer, value.inventoryVersion)
    writer.name("updated_at")
    nullableStringAdapter.toJson(writer, value.updatedAt)
    writer.endObject()
  }
}
