/*
 * Converts PlayerConfigResponse to and from JSON objects. fromJson matches each key by index
 * against a fixed options table and reads its value with one of two nullable delegate adapters. It
 * clears one bit of a mask for each key it sees, and the final mask chooses between the plain
 * constructor and a reflective defaults constructor, which is looked up once and then cached.
 * toJson writes the eight keys in a fixed order.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PlayerConfigResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<PlayerConfigResponse>() {
  /**
   * Key order matters here: selectName returns the index in this list, and each index maps to one
   * branch and one mask bit below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("poll_interval_s",
      "next_ad_timeout_ms", "max_retries", "retry_backoff_ms", "cache_limit_mb", "cache_ttl_s",
      "proof_of_play_batch_size", "feature_flags")

  /**
   * A single Int? adapter is shared by all seven integer fields.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "pollIntervalS")

  private val nullableMapOfStringBooleanAdapter: JsonAdapter<Map<String, Boolean>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      Boolean::class.javaObjectType), emptySet(), "featureFlags")

  /**
   * Filled lazily the first time an object is missing keys. It is volatile so other threads see
   * the cached constructor, and a race only repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<PlayerConfigResponse>? = null

  override fun toString(): String = "GeneratedJsonAdapter(${"PlayerConfigResponse"})"

  override fun fromJson(reader: JsonReader): PlayerConfigResponse {
    var pollIntervalS: Int? = null
    var nextAdTimeoutMs: Int? = null
    var maxRetries: Int? = null
    var retryBackoffMs: Int? = null
    var cacheLimitMb: Int? = null
    var cacheTtlS: Int? = null
    var proofOfPlayBatchSize: Int? = null
    var featureFlags: Map<String, Boolean>? = null
    // All 32 bits start set, and bit i is cleared when key i appears, even if its value is an
    // explicit null. Example: an object with only max_retries leaves the mask at 0xfffffffb.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          pollIntervalS = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          nextAdTimeoutMs = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          maxRetries = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          retryBackoffMs = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          cacheLimitMb = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          cacheTtlS = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          proofOfPlayBatchSize = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          featureFlags = nullableMapOfStringBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // If the low eight bits are all cleared, every key was present, so every argument is passed
    // explicitly and the ordinary constructor is enough.
    return if (mask0 == 0xffffff00.toInt()) {
      PlayerConfigResponse(
          pollIntervalS = pollIntervalS,
          nextAdTimeoutMs = nextAdTimeoutMs,
          maxRetries = maxRetries,
          retryBackoffMs = retryBackoffMs,
          cacheLimitMb = cacheLimitMb,
          cacheTtlS = cacheTtlS,
          proofOfPlayBatchSize = proofOfPlayBatchSize,
          featureFlags = featureFlags
      )
    } else {
      // At least one key was absent. The synthetic defaults constructor takes the eight values,
      // the mask as an int and a marker, and uses the declared default for each parameter whose
      // mask bit is still set.
      val localConstructor: Constructor<PlayerConfigResponse> = this.constructorRef ?:
          PlayerConfigResponse::class.java.getDeclaredConstructor(Int::class.javaObjectType,
          Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType,
          Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType, Map::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it
      }
      // The trailing null fills the marker slot. With only max_retries read, every field except
      // maxRetries takes its null default.
      localConstructor.newInstance(
          pollIntervalS,
          nextAdTimeoutMs,
          maxRetries,
          retryBackoffMs,
          cacheLimitMb,
          cacheTtlS,
          proofOfPlayBatchSize,
          featureFlags,
          mask0,
          null
      )
    }
  }

  /**
   * Always emits all eight names in declaration order. Null values pass through the nullable
   * adapters, so whether they appear depends on the writer's null serialization setting.
   */
  override fun toJson(writer: JsonWriter, value_: PlayerConfigResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("poll_interval_s")
    nullableIntAdapter.toJson(writer, value_.pollIntervalS)
    writer.name("next_ad_timeout_ms")
    nullableIntAdapter.toJson(writer, value_.nextAdTimeoutMs)
    writer.name("max_retries")
    nullableIntAdapter.toJson(writer, value_.maxRetries)
    writer.name("retry_backoff_ms")
    nullableIntAdapter.toJson(writer, value_.retryBackoffMs)
    writer.name("cache_limit_mb")
    nullableIntAdapter.toJson(writer, value_.cacheLimitMb)
    writer.name("cache_ttl_s")
    nullableIntAdapter.toJson(writer, value_.cacheTtlS)
    writer.name("proof_of_play_batch_size")
    nullableIntAdapter.toJson(writer, value_.proofOfPlayBatchSize)
    writer.name("feature_flags")
    nullableMapOfStringBooleanAdapter.toJson(writer, value_.featureFlags)
    writer.endObject()
  }
}
