/*
 * Converts ProofOfPlayRequest to and from JSON objects through Moshi, sharing one String and one
 * Int adapter across the seven keys. fromJson gathers values into nullable locals and records in a
 * bit mask whether source_type appeared. It then builds the object through either the primary
 * constructor or Kotlin's default-argument constructor. toJson always writes every key.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("DEPRECATION", "UnusedReceiverParameter", "ClassName", "REDUNDANT_VISIBILITY_MODIFIER")
internal class ProofOfPlayRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ProofOfPlayRequest>() {

    /**
     * selectName returns a key's position in this list, so the indices 0 to 6 in fromJson must
     * stay aligned with this order; any other key yields -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "request_id",
        "screen_id",
        "loop_slot_index",
        "creative_id",
        "source_type",
        "duration_expected_s",
        "played_at",
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(kotlin.String::class.java, emptySet(), "requestId")

    private val intAdapter: JsonAdapter<kotlin.Int> = moshi.adapter(kotlin.Int::class.javaPrimitiveType, emptySet(), "screenId")

    /**
     * Caches the reflective constructor after its first lookup; if two threads race here, each
     * looks it up and stores an equivalent result.
     */
    @Volatile
    private var constructorRef: Constructor<ProofOfPlayRequest>? = null

    override fun fromJson(reader: JsonReader): ProofOfPlayRequest {
        // Each set bit marks a parameter still to be defaulted; -1 has every bit set, so the
        // default applies until source_type is read.
        var mask0 = -1
        var requestId: kotlin.String? = null
        var screenId: kotlin.Int? = null
        var loopSlotIndex: kotlin.Int? = null
        var creativeId: kotlin.Int? = null
        var sourceType: kotlin.String? = null
        var durationExpectedS: kotlin.Int? = null
        var playedAt: kotlin.String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // An explicit JSON null throws at once via unexpectedNull, whereas an absent key is
            // reported only after the object ends; a repeated key overwrites the earlier value.
            when (reader.selectName(options)) {
                0 -> requestId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "requestId", "request_id", reader)
                1 -> screenId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "screenId", "screen_id", reader)
                2 -> loopSlotIndex = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "loopSlotIndex", "loop_slot_index", reader)
                3 -> creativeId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "creativeId", "creative_id", reader)
                4 -> {
                    // Clearing bit 4 (value 16) matches sourceType being the fifth constructor
                    // parameter, so the mask becomes 0xffffffef.
                    sourceType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "sourceType", "source_type", reader)
                    // source_type was present, so the "DIRECT" default is not used
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> durationExpectedS = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "durationExpectedS", "duration_expected_s", reader)
                6 -> playedAt = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "playedAt", "played_at", reader)
                -1 -> {
                    // Skipping both name and value leaves the reader on the next property.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // sourceType is the only defaulted parameter, so the mask is either -1 or 0xffffffef; the
        // latter means source_type was read, so sourceType!! cannot fail. Missing required keys
        // throw in both branches.
        if (mask0 == 0xffffffef.toInt()) {
            return ProofOfPlayRequest(
                requestId = requestId ?: throw Util.missingProperty("requestId", "request_id", reader),
                screenId = screenId ?: throw Util.missingProperty("screenId", "screen_id", reader),
                loopSlotIndex = loopSlotIndex ?: throw Util.missingProperty("loopSlotIndex", "loop_slot_index", reader),
                creativeId = creativeId ?: throw Util.missingProperty("creativeId", "creative_id", reader),
                sourceType = sourceType!!,
                durationExpectedS = durationExpectedS ?: throw Util.missingProperty("durationExpectedS", "duration_expected_s", reader),
                playedAt = playedAt ?: throw Util.missingProperty("playedAt", "played_at", reader),
            )
        } else {
            // The signature is the seven property types plus the int mask and the default
            // constructor marker, matching the constructor Kotlin emits to fill defaults from a
            // mask.
            val localConstructor: Constructor<ProofOfPlayRequest> = this.constructorRef ?:
            ProofOfPlayRequest::class.java.getDeclaredConstructor(kotlin.String::class.java,
                kotlin.Int::class.javaPrimitiveType, kotlin.Int::class.javaPrimitiveType,
                kotlin.Int::class.javaPrimitiveType, kotlin.String::class.java,
                kotlin.Int::class.javaPrimitiveType, kotlin.String::class.java,
                kotlin.Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // mask0 is still -1 here, so sourceType is null and bit 4 makes the constructor use
            // "DIRECT"; for example, JSON without source_type yields sourceType "DIRECT".
            return localConstructor.newInstance(
                requestId ?: throw Util.missingProperty("requestId", "request_id", reader),
                screenId ?: throw Util.missingProperty("screenId", "screen_id", reader),
                loopSlotIndex ?: throw Util.missingProperty("loopSlotIndex", "loop_slot_index", reader),
                creativeId ?: throw Util.missingProperty("creativeId", "creative_id", reader),
                sourceType,
                durationExpectedS ?: throw Util.missingProperty("durationExpectedS", "duration_expected_s", reader),
                playedAt ?: throw Util.missingProperty("playedAt", "played_at", reader),
                mask0,
                null,
            )
        }
    }

    /**
     * A null value throws rather than being written as JSON null, and source_type is written even
     * when it still holds the default.
     */
    override fun toJson(writer: JsonWriter, value_: ProofOfPlayRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("request_id")
        stringAdapter.toJson(writer, value_.requestId)
        writer.name("screen_id")
        intAdapter.toJson(writer, value_.screenId)
        writer.name("loop_slot_index")
        intAdapter.toJson(writer, value_.loopSlotIndex)
        writer.name("creative_id")
        intAdapter.toJson(writer, value_.creativeId)
        writer.name("source_type")
        stringAdapter.toJson(writer, value_.sourceType)
        writer.name("duration_expected_s")
        intAdapter.toJson(writer, value_.durationExpectedS)
        writer.name("played_at")
        stringAdapter.toJson(writer, value_.playedAt)
        writer.endObject()
    }

    /**
     * 40 is the exact length: the 21-character prefix, the 18-character class name and the closing
     * parenthesis.
     */
    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("ProofOfPlayRequest").append(')')
    }
}
