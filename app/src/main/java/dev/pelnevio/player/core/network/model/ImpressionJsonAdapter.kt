/*
 * Converts between JSON objects and Impression with Moshi, keeping the class's constructor
 * defaults for keys the JSON leaves out. fromJson reads each known key into a local, clears one
 * bit of mask0 per key seen and skips unknown keys. When all ten keys were present it calls the
 * public constructor. Otherwise it calls the Kotlin defaults constructor, found by reflection once
 * and cached in constructorRef. toJson writes all ten keys in a fixed order. The four value
 * adapters come from the Moshi instance at construction and are shared by both directions.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * A `JsonAdapter` for [Impression].
 */
@Suppress("DEPRECATION", "unchecked", "UnusedExpression")
public class ImpressionJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<Impression>() {
  /**
   * The index in this list is what selectName returns, so bit n of mask0 and branch n of the when
   * both refer to the nth name here.
   */
  private val options: JsonReader.Options =
      JsonReader.Options.of("request_id", "loop_slot_index", "creative_id", "source_type",
      "duration_expected_s", "played_at", "asset_id", "started_at", "ended_at",
      "duration_seconds")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "requestId")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "loopSlotIndex")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(),
      "creativeId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "sourceType")

  /**
   * Volatile so a constructor found by one thread is seen by others; if two threads race, each
   * looks it up and stores the same constructor.
   */
  @Volatile
  private var constructorRef: Constructor<Impression>? = null

  override fun fromJson(reader: JsonReader): Impression {
    var requestId: String? = null
    // Starts at 0, not null, because the defaults constructor takes a primitive int, and an absent
    // key still has to pass some int value there.
    var loopSlotIndex: Int? = 0
    var creativeId: Int? = null
    var sourceType: String? = null
    var durationExpectedS: Int? = null
    var playedAt: String? = null
    var assetId: String? = null
    var startedAt: String? = null
    var endedAt: String? = null
    var durationSeconds: Int? = null
    // All 32 bits are set; each present key clears bit n for its index n, so bits still set after
    // the loop mark absent keys.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
             // request_id
            requestId = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xfffffffe.toInt()
        }
        // A JSON null here is rejected, since loopSlotIndex cannot be null; an absent key is still
        // allowed and gets the default.
        1 -> {
             // loop_slot_index
            loopSlotIndex = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("loopSlotIndex",
                "loop_slot_index", reader)
            mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
             // creative_id
            creativeId = nullableIntAdapter.fromJson(reader)
            mask0 = mask0 and 0xfffffffb.toInt()
        }
        // Same rule as loop_slot_index: an explicit null fails, while a missing key falls back to
        // DIRECT.
        3 -> {
             // source_type
            sourceType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sourceType", "source_type",
                reader)
            mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
             // duration_expected_s
            durationExpectedS = nullableIntAdapter.fromJson(reader)
            mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
             // played_at
            playedAt = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
             // asset_id
            assetId = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
             // started_at
            startedAt = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
             // ended_at
            endedAt = nullableStringAdapter.fromJson(reader)
            mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
             // duration_seconds
            durationSeconds = nullableIntAdapter.fromJson(reader)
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
    // The constant is -1 with bits 0 to 9 cleared; a duplicate key clears the same bit again, so
    // it cannot fake a missing one.
    if (mask0 == 0xfffffc00.toInt()) {
      // Every field was present, so the constructor can be called directly.
      return Impression(
          requestId = requestId,
          loopSlotIndex = loopSlotIndex!!,
          creativeId = creativeId,
          sourceType = sourceType!!,
          durationExpectedS = durationExpectedS,
          playedAt = playedAt,
          assetId = assetId,
          startedAt = startedAt,
          endedAt = endedAt,
          durationSeconds = durationSeconds
      )
    }
    // Some fields were absent: use the synthetic defaults constructor, whose mask marks them.
    @Suppress("UNCHECKED_CAST")
    val localConstructor: Constructor<Impression> = this.constructorRef ?:
        Impression::class.java.getDeclaredConstructor(String::class.java, Int::class.javaPrimitiveType,
        Int::class.javaObjectType, String::class.java, Int::class.javaObjectType, String::class.java,
        String::class.java, String::class.java, String::class.java, Int::class.javaObjectType,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef =
        it }
    // Example: JSON with only request_id and source_type leaves mask0 = 0xfffffff6, with bits 0
    // and 3 cleared. The constructor keeps those two values and applies defaults to the other
    // eight, including loopSlotIndex 0.
    return localConstructor.newInstance(
        requestId,
        loopSlotIndex,
        creativeId,
        sourceType,
        durationExpectedS,
        playedAt,
        assetId,
        startedAt,
        endedAt,
        durationSeconds,
        mask0,
        null
    )
  }

  /**
   * Writes the ten keys in the same order as the options list, defaults included.
   */
  override fun toJson(writer: JsonWriter, value_: Impression?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("request_id")
    nullableStringAdapter.toJson(writer, value_.requestId)

    writer.name("loop_slot_index")
    intAdapter.toJson(writer, value_.loopSlotIndex)

    writer.name("creative_id")
    nullableIntAdapter.toJson(writer, value_.creativeId)

    writer.name("source_type")
    stringAdapter.toJson(writer, value_.sourceType)

    writer.name("duration_expected_s")
    nullableIntAdapter.toJson(writer, value_.durationExpectedS)

    writer.name("played_at")
    nullableStringAdapter.toJson(writer, value_.playedAt)

    writer.name("asset_id")
    nullableStringAdapter.toJson(writer, value_.assetId)

    writer.name("started_at")
    nullableStringAdapter.toJson(writer, value_.startedAt)

    writer.name("ended_at")
    nullableStringAdapter.toJson(writer, value_.endedAt)

    writer.name("duration_seconds")
    nullableIntAdapter.toJson(writer, value_.durationSeconds)

    writer.endObject()
  }

  /**
   * Capacity 32 matches the built text: 21 + 10 + 1 characters.
   */
  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("Impression").append(')')
  }
}
