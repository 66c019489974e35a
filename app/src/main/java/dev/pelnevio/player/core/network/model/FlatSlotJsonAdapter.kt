/*
 * Reads and writes FlatSlot as a JSON object keyed start_time, end_time, days and assets, passing
 * each value to a Moshi adapter built once in the constructor. fromJson records which keys
 * appeared in a bit mask. When all four appear it calls FlatSlot's plain constructor; otherwise it
 * uses the Kotlin default-argument constructor, found by reflection and cached in constructorRef.
 * toJson writes the same four keys in a fixed order.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FlatSlotJsonAdapter(
  moshi: Moshi
) : JsonAdapter<FlatSlot>() {
  /**
   * The index of each name in this list is the number selectName returns, so the when branches in
   * fromJson depend on this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("start_time", "end_time", "days",
      "assets")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "startTime")

  private val nullableListOfIntAdapter: JsonAdapter<List<Int?>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Int::class.javaObjectType),
      emptySet(), "days")

  private val nullableListOfFlatAssetAdapter: JsonAdapter<List<FlatAsset>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, FlatAsset::class.java),
      emptySet(), "assets")

  /**
   * Caches the reflective constructor. Concurrent first calls may each look it up, and each stores
   * an equivalent constructor.
   */
  @Volatile
  private var constructorRef: Constructor<FlatSlot>? = null

  override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("FlatSlot").append(')') }

  override fun fromJson(reader: JsonReader): FlatSlot {
    var startTime: String? = null
    var endTime: String? = null
    var days: List<Int?>? = null
    var assets: List<FlatAsset>? = null
    // Bit i stays set while parameter i has not been read, and a set bit tells the
    // default-argument constructor to use that parameter's default. A JSON null still clears the
    // bit, so an explicit null replaces the default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          startTime = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          endTime = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          days = nullableListOfIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          assets = nullableListOfFlatAssetAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: if only start_time and days are present, -1 loses bits 0 and 2 and becomes
    // 0xfffffffa. That fails this test, so the reflective path fills endTime and assets from their
    // defaults.
    if (mask0 == 0xfffffff0.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return FlatSlot(startTime, endTime, days, assets)
    }
    // The parameter types mirror FlatSlot's four constructor parameters, followed by the int mask
    // and the marker that Kotlin appends to default-argument constructors.
    val localConstructor: Constructor<FlatSlot> = this.constructorRef ?:
        FlatSlot::class.java.getDeclaredConstructor(String::class.java, String::class.java,
        List::class.java, List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it }
    return localConstructor.newInstance(
        startTime,
        endTime,
        days,
        assets,
        mask0,
        /* DefaultConstructorMarker */ null
    )
  }

  /**
   * Every key is written even when its value is null; whether a null reaches the output depends on
   * the writer's serializeNulls setting.
   */
  override fun toJson(writer: JsonWriter, value_: FlatSlot?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("start_time")
    nullableStringAdapter.toJson(writer, value_.startTime)
    writer.name("end_time")
    nullableStringAdapter.toJson(writer, value_.endTime)
    writer.name("days")
    nullableListOfIntAdapter.toJson(writer, value_.days)
    writer.name("assets")
    nullableListOfFlatAssetAdapter.toJson(writer, value_.assets)
    writer.endObject()
  }
}
