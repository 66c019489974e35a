/*
 * Reads and writes SlotNextAd as a JSON object with Moshi. Three of its properties have default
 * values. fromJson records in a bitmask which of those three appeared. If any is missing, it calls
 * the synthetic Kotlin constructor, which fills in the defaults for the parameters still marked.
 * That constructor is found by reflection on first use and then cached in constructorRef.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SlotNextAdJsonAdapter(moshi: Moshi) : JsonAdapter<SlotNextAd>() {
    private val options: JsonReader.Options = JsonReader.Options.of("request_id", "creative_id",
        "creative_url", "duration_s", "cache_ttl_s", "valid_from", "valid_until")

    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
        "requestId")

    /**
     * creative_id is read as any JSON value, so the data class's creativeId getter can later turn
     * either a number or a string into an Int.
     */
    private val anyAdapter: JsonAdapter<Any?> = moshi.adapter(Any::class.java, emptySet(),
        "creativeIdField")

    private val intOrNullAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
        emptySet(), "durationS")

    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("SlotNextAd").append(')')
    }

    override fun fromJson(reader: JsonReader): SlotNextAd {
        var requestId: String? = null
        var creativeIdField: Any? = null
        var creativeUrl: String? = null
        var durationS: Int? = null
        var cacheTtlS: Int? = null
        var validFrom: String? = null
        var validUntil: String? = null
        // Each set bit marks a constructor parameter that should take its default value. The bit
        // for parameter index i is 1 shl i, so creative_id at index 1 is 0x2. All bits start set,
        // and a bit is cleared when its key is read.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> requestId = stringAdapter.fromJson(reader)
                // Accept any JSON value type for creative_id (number or string)
                1 -> {
                    creativeIdField = anyAdapter.fromJson(reader)
                    mask0 = mask0 and 0x2.inv()
                }
                2 -> creativeUrl = stringAdapter.fromJson(reader)
                3 -> durationS = intOrNullAdapter.fromJson(reader)
                4 -> cacheTtlS = intOrNullAdapter.fromJson(reader)
                // valid_from is parameter 5, giving bit 0x20. valid_until is parameter 6, giving
                // bit 0x40.
                5 -> {
                    validFrom = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x20.inv()
                }
                6 -> {
                    validUntil = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x40.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // -99 is -1 with bits 2, 32 and 64 cleared (-1 - 2 - 32 - 64), the only value reached when
        // all three keys were read.
        if (mask0 == -99) {
            // Every property with a default value was present, so the primary constructor suffices
            return SlotNextAd(requestId, creativeIdField, creativeUrl, durationS, cacheTtlS, validFrom,
                validUntil)
        }
        val localConstructorVal: Constructor<SlotNextAd>? = this.constructorRef
        // The extra Int parameter receives the mask, and the DEFAULT_CONSTRUCTOR_MARKER parameter
        // selects the synthetic defaults constructor. null is passed for the marker.
        @Suppress("UNCHECKED_CAST")
        val localConstructor = localConstructorVal ?:
            (SlotNextAd::class.java.getDeclaredConstructor(String::class.java, Any::class.java,
                String::class.java, Int::class.javaObjectType, Int::class.javaObjectType,
                String::class.java, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it })
        // For example, if only valid_until is missing, mask0 is -1 & ~0x2 & ~0x20 = -35. Bit 0x40
        // is still set, so validUntil takes its default of null.
        return localConstructor.newInstance(requestId, creativeIdField, creativeUrl, durationS,
            cacheTtlS, validFrom, validUntil, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value: SlotNextAd?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("request_id")
        stringAdapter.toJson(writer, value.requestId)
        writer.name("creative_id")
        anyAdapter.toJson(writer, value.creativeIdField)
        writer.name("creative_url")
        stringAdapter.toJson(writer, value.creativeUrl)
        writer.name("duration_s")
        intOrNullAdapter.toJson(writer, value.durationS)
        writer.name("cache_ttl_s")
        intOrNullAdapter.toJson(writer, value.cacheTtlS)
        writer.name("valid_from")
        stringAdapter.toJson(writer, value.validFrom)
        writer.name("valid_until")
        stringAdapter.toJson(writer, value.validUntil)
        writer.endObject()
    }

    @Volatile
    private var constructorRef: Constructor<SlotNextAd>? = null
}
