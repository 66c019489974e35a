/*
 * Reads and writes ProofOfPlayBatchResponse, where every field may be absent or null. Unlike the
 * adapters for the other models, fromJson never throws for a missing or null field and simply
 * leaves that property null. toJson writes every key, whatever its value.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

public class ProofOfPlayBatchResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ProofOfPlayBatchResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("duplicate", "idempotency_key",
      "received", "created")

  /**
   * javaObjectType requests the boxed Boolean adapter, which accepts JSON null instead of failing
   * the way the primitive one would.
   */
  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "duplicate")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "idempotencyKey")

  /**
   * This adapter is shared by received and created.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> =
      moshi.adapter(Int::class.javaObjectType, emptySet(), "received")

  public override fun toString(): String = buildString(46) {
      append("GeneratedJsonAdapter(").append("ProofOfPlayBatchResponse").append(')')
  }

  public override fun fromJson(reader: JsonReader): ProofOfPlayBatchResponse {
    // Because every local starts as null, a key that never appears and a key sent as null give the
    // same result; for example, {"received":3} yields received 3 and the other three fields null.
    var duplicate: Boolean? = null
    var idempotencyKey: String? = null
    var received: Int? = null
    var created: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> duplicate = nullableBooleanAdapter.fromJson(reader)
        1 -> idempotencyKey = nullableStringAdapter.fromJson(reader)
        2 -> received = nullableIntAdapter.fromJson(reader)
        3 -> created = nullableIntAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return ProofOfPlayBatchResponse(
        duplicate = duplicate,
        idempotencyKey = idempotencyKey,
        received = received,
        created = created,
    )
  }

  public override fun toJson(writer: JsonWriter, value_: ProofOfPlayBatchResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Whether a null field's name and value actually appear in the output depends on the writer's
    // serializeNulls setting.
    writer.beginObject()
    writer.name("duplicate")
    nullableBooleanAdapter.toJson(writer, value_.duplicate)
    writer.name("idempotency_key")
    nullableStringAdapter.toJson(writer, value_.idempotencyKey)
    writer.name("received")
    nullableIntAdapter.toJson(writer, value_.received)
    writer.name("created")
    nullableIntAdapter.toJson(writer, value_.created)
    writer.endObject()
  }
}
