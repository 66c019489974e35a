/*
 * Reads and writes ProofOfPlayResponse as a two-key JSON object through Moshi. fromJson collects
 * request_id and created into nullable locals and skips unknown keys. It constructs the result
 * only after the whole object has been consumed. toJson writes both keys in that order.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress("DEPRECATION", "UnusedReceiverParameter", "ClassName", "REDUNDANT_VISIBILITY_MODIFIER")
internal class ProofOfPlayResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ProofOfPlayResponse>() {

    /**
     * selectName returns 0 for request_id and 1 for created, matching the branches below; any
     * other key gives -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "request_id",
        "created",
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(kotlin.String::class.java, emptySet(), "requestId")

    private val booleanAdapter: JsonAdapter<kotlin.Boolean> = moshi.adapter(kotlin.Boolean::class.javaPrimitiveType, emptySet(), "created")

    override fun fromJson(reader: JsonReader): ProofOfPlayResponse {
        var requestId: kotlin.String? = null
        var created: kotlin.Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // An explicit null throws unexpectedNull immediately, and a repeated key keeps its
            // last value.
            when (reader.selectName(options)) {
                0 -> requestId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "requestId", "request_id", reader)
                1 -> created = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "created", "created", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // With no defaulted parameters the primary constructor is called directly, and either
        // absent key throws missingProperty.
        return ProofOfPlayResponse(
            requestId = requestId ?: throw Util.missingProperty("requestId", "request_id", reader),
            created = created ?: throw Util.missingProperty("created", "created", reader),
        )
    }

    /**
     * A null value throws rather than being written as JSON null; wrap the adapter with nullSafe()
     * for nullable values.
     */
    override fun toJson(writer: JsonWriter, value_: ProofOfPlayResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("request_id")
        stringAdapter.toJson(writer, value_.requestId)
        writer.name("created")
        booleanAdapter.toJson(writer, value_.created)
        writer.endObject()
    }

    /**
     * 41 is the exact length: 21 characters of prefix, 19 of class name and 1 closing parenthesis.
     */
    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("ProofOfPlayResponse").append(')')
    }
}
