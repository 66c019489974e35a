/*
 * Converts between JSON objects and ScheduleLoop values with Moshi. fromJson matches each key by
 * its position in the options list and hands the value to the adapter for its type. It skips
 * unknown keys and then builds the loop, failing if loop_id, version or slots is null or absent.
 * name and version_updated_at may be null or missing. toJson writes the five keys in a fixed
 * order.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class ScheduleLoopJsonAdapter(moshi: Moshi) : JsonAdapter<ScheduleLoop>() {
  /**
   * selectName returns an index into this list, so the when branches 0 to 4 in fromJson depend on
   * this exact order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("loop_id", "name", "version",
      "version_updated_at", "slots")

  /**
   * One primitive int adapter serves both loop_id and version.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "loopId")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "name")

  private val listOfScheduleSlotAdapter: JsonAdapter<List<ScheduleSlot>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, ScheduleSlot::class.java),
      emptySet(), "slots")

  override fun fromJson(reader: JsonReader): ScheduleLoop {
    var loopId: Int? = null
    var name: String? = null
    var version: Int? = null
    var versionUpdatedAt: String? = null
    var slots: List<ScheduleSlot>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null here fails at once with unexpectedNull. A key that is absent is reported
        // later, by missingProperty.
        0 -> loopId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("loopId", "loop_id",
            reader)
        // An explicit null and an absent key both leave name null.
        1 -> name = nullableStringAdapter.fromJson(reader)
        2 -> version = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version",
            "version", reader)
        3 -> versionUpdatedAt = nullableStringAdapter.fromJson(reader)
        4 -> slots = listOfScheduleSlotAdapter.fromJson(reader) ?: throw Util.unexpectedNull("slots",
            "slots", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A required value still null here means its key never appeared. For example,
    // {"loop_id":3,"slots":[]} throws missingProperty for version.
    return ScheduleLoop(
        loopId = loopId ?: throw Util.missingProperty("loopId", "loop_id", reader),
        name = name,
        version = version ?: throw Util.missingProperty("version", "version", reader),
        versionUpdatedAt = versionUpdatedAt,
        slots = slots ?: throw Util.missingProperty("slots", "slots", reader)
    )
  }

  /**
   * Null values are rejected here; they are handled only when the adapter is wrapped with
   * nullSafe().
   */
  override fun toJson(writer: JsonWriter, value_: ScheduleLoop?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("loop_id")
    intAdapter.toJson(writer, value_.loopId)
    writer.name("name")
    nullableStringAdapter.toJson(writer, value_.name)
    writer.name("version")
    intAdapter.toJson(writer, value_.version)
    writer.name("version_updated_at")
    nullableStringAdapter.toJson(writer, value_.versionUpdatedAt)
    writer.name("slots")
    listOfScheduleSlotAdapter.toJson(writer, value_.slots)
    writer.endObject()
  }

  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("ScheduleLoop").append(')') }
}
