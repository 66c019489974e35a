/*
 * Converts InventoryRequest to and from JSON with Moshi, using the snake_case keys. fromJson
 * gathers each known key into a nullable local and skips unknown ones. It then calls the plain
 * constructor when reported_at was seen, or otherwise a reflective defaults constructor cached in
 * constructorRef. toJson writes the five keys in a fixed order, and null or missing required
 * fields throw.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("DEPRECATION")
public class InventoryRequestJsonAdapter(moshi: Moshi) :
    JsonAdapter<InventoryRequest>() {
  /**
   * selectName returns an index into this list, so its order must match the when branches in
   * fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("mac_address", "inventory_version",
      "app_version", "reported_at", "inventory")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "macAddress")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "inventoryVersion")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "reportedAt")

  /**
   * Map values go through Moshi's adapter for Any, so nested objects decode as maps, arrays as
   * lists and numbers as Double.
   */
  private val mapOfStringNullableAnyAdapter: JsonAdapter<Map<String, Any?>> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
      emptySet(), "inventory")

  /**
   * Looked up on the first payload that lacks reported_at and then reused; a race between threads
   * only stores an equivalent constructor twice.
   */
  @Volatile
  private var constructorRef: Constructor<InventoryRequest>? = null

  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("InventoryRequest").append(')')
  }

  override fun fromJson(reader: JsonReader): InventoryRequest {
    var macAddress: String? = null
    var inventoryVersion: Int? = null
    var appVersion: String? = null
    var reportedAt: String? = null
    var inventory: Map<String, Any?>? = null
    // A set bit tells the defaults constructor to use that parameter's default; only bit 3, for
    // reportedAt, has one.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key overwrites the earlier value, so the last one wins.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit JSON null fails here; an absent key fails later through missingProperty.
          macAddress = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("macAddress", "mac_address", reader)
        }
        1 -> {
          inventoryVersion = intAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("inventoryVersion", "inventory_version", reader)
        }
        2 -> {
          appVersion = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("appVersion", "app_version", reader)
        }
        3 -> {
          reportedAt = nullableStringAdapter.fromJson(reader)
          // Cleared even for an explicit null, so "reported_at": null counts as present and stays
          // null.
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          inventory = mapOfStringNullableAnyAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("inventory", "inventory", reader)
        }
      }
    }
    reader.endObject()
    // Example: with reported_at present, -1 with bit 3 cleared equals 0xfffffff7 and the plain
    // constructor runs; without it, mask0 stays -1 and the reflective path below fills the
    // default.
    if (mask0 == 0xfffffff7.toInt()) {
      // All parameters with default values are present, constructor can be called directly.
      return InventoryRequest(
          macAddress = macAddress ?: throw Util.missingProperty("macAddress", "mac_address",
              reader),
          inventoryVersion = inventoryVersion ?: throw
              Util.missingProperty("inventoryVersion", "inventory_version", reader),
          appVersion = appVersion ?: throw Util.missingProperty("appVersion", "app_version", reader),
          reportedAt = reportedAt,
          inventory = inventory ?: throw Util.missingProperty("inventory", "inventory", reader)
      )
    }

    // Reflectively invoke the synthetic defaults constructor only for missing optional parameters.
    @Suppress("UNCHECKED_CAST")
    val localConstructor: Constructor<InventoryRequest> = this.constructorRef ?:
        InventoryRequest::class.java.getDeclaredConstructor(String::class.java, Int::class.javaPrimitiveType,
        String::class.java, String::class.java, Map::class.java, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // mask0 selects the reportedAt default, and the trailing null fills the marker parameter of
    // the defaults constructor's signature.
    return localConstructor.newInstance(
        macAddress ?: throw Util.missingProperty("macAddress", "mac_address", reader),
        inventoryVersion ?: throw
            Util.missingProperty("inventoryVersion", "inventory_version", reader),
        appVersion ?: throw Util.missingProperty("appVersion", "app_version", reader),
        reportedAt,
        inventory ?: throw Util.missingProperty("inventory", "inventory", reader),
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value: InventoryRequest?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("mac_address")
    stringAdapter.toJson(writer, value.macAddress)
    writer.name("inventory_version")
    intAdapter.toJson(writer, value.inventoryVersion)
    writer.name("app_version")
    stringAdapter.toJson(writer, value.appVersion)
    // Written even when null; whether the null pair reaches the output depends on the writer's
    // serializeNulls setting.
    writer.name("reported_at")
    nullableStringAdapter.toJson(writer, value.reportedAt)
    writer.name("inventory")
    mapOfStringNullableAnyAdapter.toJson(writer, value.inventory)
    writer.endObject()
  }
}
