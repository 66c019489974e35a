/*
 * Converts SspConfigResponse to and from JSON with Moshi. fromJson matches each key by its
 * position in a fixed options table and reads the value through delegate adapters built once per
 * instance. It also records in a bit mask which of the two defaulted properties were present. If
 * both are present it calls the primary constructor; otherwise it calls the defaults constructor,
 * which it looks up by reflection once and caches. toJson writes the seven keys in declaration
 * order.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class SspConfigResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<SspConfigResponse>() {
    /**
     * selectName returns an index into this list, so the when branches 0 to 6 rely on this exact
     * order, and inserting a key would shift every later branch.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("enabled",
        "ssp_auction_endpoint", "ssp_timeout_ms", "fallback_if_timeout", "fallback_if_no_response",
        "screen_id", "updated_at")

    /**
     * The last argument only names the property in Moshi's error messages.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
        "enabled")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "sspAuctionEndpoint")

    /**
     * javaObjectType gives the boxed Integer adapter, so a JSON null reads as null; sspTimeoutMs
     * and screenId share it.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
        emptySet(), "sspTimeoutMs")

    /**
     * fallbackIfTimeout and fallbackIfNoResponse share this boxed adapter.
     */
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "fallbackIfTimeout")

    /**
     * Volatile makes a constructor cached by one thread visible to the others; if two threads
     * race, both look it up and store the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<SspConfigResponse>? = null

    override fun toString(): String = buildString(39) {
            append("GeneratedJsonAdapter(").append("SspConfigResponse").append(')')
        }

    override fun fromJson(reader: JsonReader): SspConfigResponse {
        var enabled: Boolean? = null
        var sspAuctionEndpoint: String? = null
        var sspTimeoutMs: Int? = null
        var fallbackIfTimeout: Boolean? = null
        var fallbackIfNoResponse: Boolean? = null
        var screenId: Int? = null
        var updatedAt: String? = null
        // All bits start set. Clearing bit 5 (0x20) marks screenId as present, and clearing bit 6
        // (0x40) marks updatedAt as present.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping both the name and the value drops an unknown key together with its
                    // whole value, nested structures included.
                    reader.skipValue()
                }
                0 -> {
                    // A present but null enabled is rejected here; a missing enabled is caught
                    // after the loop by missingProperty.
                    enabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("enabled",
                        "enabled", reader)
                }
                // Fields 1 to 4 have no default, so they leave the mask alone, and an absent key
                // just stays null.
                1 -> sspAuctionEndpoint = nullableStringAdapter.fromJson(reader)
                2 -> sspTimeoutMs = nullableIntAdapter.fromJson(reader)
                3 -> fallbackIfTimeout = nullableBooleanAdapter.fromJson(reader)
                4 -> fallbackIfNoResponse = nullableBooleanAdapter.fromJson(reader)
                5 -> {
                    screenId = nullableIntAdapter.fromJson(reader)
                    // Example: if only screen_id appears, mask0 becomes 0xffffffdf and bit 6 is
                    // still set.
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    updatedAt = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                else -> {
                }
            }
        }
        reader.endObject()
        // 0xffffff9f is -1 with bits 5 and 6 cleared, so this branch runs only when both defaulted
        // keys were read. In the screen_id-only example it fails, so the else branch runs and the
        // set bit makes the defaults constructor supply updatedAt.
        if (mask0 == 0xffffff9f.toInt()) {
            return SspConfigResponse(
                enabled = enabled ?: throw Util.missingProperty("enabled", "enabled", reader),
                sspAuctionEndpoint = sspAuctionEndpoint,
                sspTimeoutMs = sspTimeoutMs,
                fallbackIfTimeout = fallbackIfTimeout,
                fallbackIfNoResponse = fallbackIfNoResponse,
                screenId = screenId,
                updatedAt = updatedAt,
            )
        } else {
            // The parameter types must match the defaults constructor exactly: primitive boolean,
            // the seven property types, an int mask, then the marker.
            val localConstructor: Constructor<SspConfigResponse> = this.constructorRef ?:
                SspConfigResponse::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
                String::class.java, Int::class.javaObjectType, Boolean::class.javaObjectType,
                Boolean::class.javaObjectType, Int::class.javaObjectType, String::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it }
            // The trailing null fills the marker parameter.
            return localConstructor.newInstance(
                enabled ?: throw Util.missingProperty("enabled", "enabled", reader),
                sspAuctionEndpoint,
                sspTimeoutMs,
                fallbackIfTimeout,
                fallbackIfNoResponse,
                screenId,
                updatedAt,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: SspConfigResponse?) {
        if (value_ == null) {
            // The adapter itself never writes null; callers that need it must wrap it with
            // nullSafe().
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("enabled")
        booleanAdapter.toJson(writer, value_.enabled)
        writer.name("ssp_auction_endpoint")
        // Whether a null value produces a key depends on the writer's serializeNulls setting.
        nullableStringAdapter.toJson(writer, value_.sspAuctionEndpoint)
        writer.name("ssp_timeout_ms")
        nullableIntAdapter.toJson(writer, value_.sspTimeoutMs)
        writer.name("fallback_if_timeout")
        nullableBooleanAdapter.toJson(writer, value_.fallbackIfTimeout)
        writer.name("fallback_if_no_response")
        nullableBooleanAdapter.toJson(writer, value_.fallbackIfNoResponse)
        writer.name("screen_id")
        nullableIntAdapter.toJson(writer, value_.screenId)
        writer.name("updated_at")
        nullableStringAdapter.toJson(writer, value_.updatedAt)
        writer.endObject()
    }
}
