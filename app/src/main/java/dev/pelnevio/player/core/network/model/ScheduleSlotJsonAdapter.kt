/*
 * Converts ScheduleSlot objects to and from JSON objects with snake_case keys, using Moshi
 * adapters fetched once per field type in the constructor. fromJson reads keys in any order into
 * local variables and skips unknown keys. It also records in a bit mask which of the four optional
 * fields appeared. When any optional field is absent, it builds the object through a cached
 * reflective constructor, so ScheduleSlot applies its own defaults for the missing ones.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("DEPRECATION", "ArrayInDataClass", "RedundantExplicitType", "LocalVariableName")
class ScheduleSlotJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ScheduleSlot>() {
  /**
   * selectName returns positions in this list, so 0 is index and 6 is days; reordering these names
   * requires renumbering the branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("index", "duration_s", "status",
      "next_ad", "start_time", "end_time", "days")

  /**
   * One Int adapter serves both index and duration_s; fromJson rejects a JSON null for either
   * rather than accepting it.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "index")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "status")

  private val nullableSlotNextAdAdapter: JsonAdapter<SlotNextAd?> =
      moshi.adapter(SlotNextAd::class.java, emptySet(), "nextAd")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "startTime")

  private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "days")

  /**
   * The reflective constructor is looked up on first need and kept; Volatile makes the stored
   * reference visible across threads, and a race only repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<ScheduleSlot>? = null

  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("ScheduleSlot").append(')')
    }

  override fun fromJson(reader: JsonReader): ScheduleSlot {
    var index: Int? = null
    var durationS: Int? = null
    var status: String? = null
    var nextAd: SlotNextAd? = null
    var startTime: String? = null
    var endTime: String? = null
    var days: List<String>? = null
    // Starts with every bit set; bits 3 to 6 are cleared when next_ad, start_time, end_time and
    // days are seen, even if their value is null.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        // A key present with a null value fails here, while an absent key fails only after the
        // object has ended.
        0 -> index = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("index", "index",
            reader)
        1 -> durationS = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("durationS",
            "duration_s", reader)
        2 -> status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
            "status", reader)
        3 -> {
          nextAd = nullableSlotNextAdAdapter.fromJson(reader)
          // $mask = $mask and (1 shl 3).inv()
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          startTime = nullableStringAdapter.fromJson(reader)
          // $mask = $mask and (1 shl 4).inv()
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          endTime = nullableStringAdapter.fromJson(reader)
          // $mask = $mask and (1 shl 5).inv()
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          days = nullableListOfStringAdapter.fromJson(reader)
          // $mask = $mask and (1 shl 6).inv()
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        else -> Unit
      }
    }
    reader.endObject()
    // Example: if all four optional keys are present, -1 with bits 3 to 6 cleared gives
    // 0xffffff87, so the plain constructor is used; if days is missing, bit 6 stays set and the
    // reflective path runs.
    if (mask0 == 0xffffff87.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return ScheduleSlot(
          index = index ?: throw Util.missingProperty("index", "index", reader),
          durationS = durationS ?: throw Util.missingProperty("durationS", "duration_s", reader),
          status = status ?: throw Util.missingProperty("status", "status", reader),
          nextAd = nextAd,
          startTime = startTime,
          endTime = endTime,
          days = days
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<ScheduleSlot> = this.constructorRef ?:
          ScheduleSlot::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, String::class.java, SlotNextAd::class.java, String::class.java,
          String::class.java, List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // A set bit in mask0 tells ScheduleSlot to use its default in place of the matching argument
      // passed here; the final null fills the marker parameter.
      return localConstructor.newInstance(
          index ?: throw Util.missingProperty("index", "index", reader),
          durationS ?: throw Util.missingProperty("durationS", "duration_s", reader),
          status ?: throw Util.missingProperty("status", "status", reader),
          nextAd,
          startTime,
          endTime,
          days,
          mask0,
          null
      )
    }
  }

  /**
   * Writes a name for every property in the same order as the options list, including optional
   * ones whose value is null.
   */
  override fun toJson(writer: JsonWriter, value_: ScheduleSlot?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("index")
    intAdapter.toJson(writer, value_.index)
    writer.name("duration_s")
    intAdapter.toJson(writer, value_.durationS)
    writer.name("status")
    stringAdapter.toJson(writer, value_.status)
    writer.name("next_ad")
    nullableSlotNextAdAdapter.toJson(writer, value_.nextAd)
    writer.name("start_time")
    nullableStringAdapter.toJson(writer, value_.startTime)
    writer.name("end_time")
    nullableStringAdapter.toJson(writer, value_.endTime)
    writer.name("days")
    nullableListOfStringAdapter.toJson(writer, value_.days)
    writer.endObject()
  }
}
