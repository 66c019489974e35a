/*
 * Reads and writes ScheduleResponse JSON, where every property may be null. While reading, a bit
 * mask records which keys that have constructor defaults actually appeared. If all of them
 * appeared, the primary constructor is called directly. Otherwise, the Kotlin default-argument
 * constructor is looked up by reflection, cached, and given the mask so that absent keys take
 * their defaults. Writing emits the stored loopsField and slots, not the derived loops list.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class ScheduleResponseJsonAdapter(moshi: Moshi) : JsonAdapter<ScheduleResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("screen_id", "loops", "version",
      "background_audio", "slots")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "screenId")

  private val nullableListOfScheduleLoopAdapter: JsonAdapter<List<ScheduleLoop>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ScheduleLoop::class.java),
      emptySet(), "loopsField")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "backgroundAudio")

  private val nullableListOfFlatSlotAdapter: JsonAdapter<List<FlatSlot>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, FlatSlot::class.java), emptySet(),
      "slots")

  /**
   * Holds the cached reflective constructor. It is volatile so that a lookup made on one thread is
   * visible to others. Concurrent first calls may each do the lookup, which only repeats work.
   */
  @Volatile
  private var constructorRef: Constructor<ScheduleResponse>? = null

  override fun fromJson(reader: JsonReader): ScheduleResponse {
    var screenId: Int? = null
    var loopsField: List<ScheduleLoop>? = null
    var version: Int? = null
    var backgroundAudio: String? = null
    var slots: List<FlatSlot>? = null
    // Starts with every bit set, and bit n stands for constructor parameter n. Clearing a bit
    // marks that value as supplied. Bit 0 (screen_id) is never cleared because that parameter has
    // no default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> screenId = nullableIntAdapter.fromJson(reader)
        1 -> {
          // A key that is present with a JSON null still clears its bit, so the explicit null is
          // passed instead of the default.
          loopsField = nullableListOfScheduleLoopAdapter.fromJson(reader)
          // $mask &= ~(1L shl index)
          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          version = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0x4.inv()
        }
        3 -> {
          backgroundAudio = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x8.inv()
        }
        4 -> {
          slots = nullableListOfFlatSlotAdapter.fromJson(reader)
          mask0 = mask0 and 0x10.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0x1e.inv() has only bits 1 to 4 cleared, meaning loops, version, background_audio and slots
    // were all seen. For example, JSON with only screen_id and loops leaves mask0 equal to
    // 0x2.inv(), so the reflective path runs.
    if (mask0 == 0x1e.inv()) {
      return ScheduleResponse(
          screenId = screenId,
          loopsField = loopsField,
          version = version,
          backgroundAudio = backgroundAudio,
          slots = slots
      )
    } else {
      // The parameter types are the five properties followed by an int mask and a marker, matching
      // the Kotlin default-argument constructor.
      val localConstructor: Constructor<ScheduleResponse> = this.constructorRef ?:
          ScheduleResponse::class.java.getDeclaredConstructor(Int::class.javaObjectType,
          List::class.java, Int::class.javaObjectType, String::class.java, List::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      // Set bits in mask0 make the constructor use the defaults for those parameters. The trailing
      // null fills the marker slot.
      return localConstructor.newInstance(screenId,
          loopsField,
          version,
          backgroundAudio,
          slots,
          mask0,
          null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: ScheduleResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("screen_id")
    nullableIntAdapter.toJson(writer, value_.screenId)
    writer.name("loops")
    // Writes loopsField, so a flat-mode response written back keeps its slots key instead of the
    // synthesised loop.
    nullableListOfScheduleLoopAdapter.toJson(writer, value_.loopsField)
    writer.name("version")
    nullableIntAdapter.toJson(writer, value_.version)
    writer.name("background_audio")
    nullableStringAdapter.toJson(writer, value_.backgroundAudio)
    writer.name("slots")
    nullableListOfFlatSlotAdapter.toJson(writer, value_.slots)
    writer.endObject()
  }

  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("ScheduleResponse").append(')') }
}
