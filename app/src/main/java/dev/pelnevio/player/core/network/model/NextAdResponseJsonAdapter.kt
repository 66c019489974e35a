/*
 * Converts between JSON objects and NextAdResponse by streaming. fromJson walks the object once,
 * routing each recognized key by its index in options to an adapter shared per value type. It then
 * builds the result through the plain constructor, or through a reflected synthetic constructor
 * that takes a bitmask of which defaults to apply when any defaulted key was absent. toJson writes
 * the same sixteen keys back in a fixed order. The only shared state is the lazily cached
 * constructor.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Moshi adapter for NextAdResponse.
 */
class NextAdResponseJsonAdapter(moshi: Moshi) : JsonAdapter<NextAdResponse>() {

    /**
     * Order matters: selectName returns a key's position in this list, and fromJson's branches 0
     * through 15 assume exactly this sequence, so inserting a key means renumbering every branch
     * and mask bit after it.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "request_id",
        "creative_id",
        "creative_url",
        "mime_type",
        "duration_s",
        "slot_index",
        "source_type",
        "file_size",
        "checksum",
        "cache_ttl_s",
        "metadata",
        "campaign_id",
        "allocation_id",
        "loop_version",
        "valid_from",
        "valid_until"
    )

    /**
     * One adapter per value type is reused for every field of that type, here every String-valued
     * key.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "requestId")

    /**
     * Moshi's untyped adapter yields a Double for JSON numbers and a String for JSON strings,
     * which is why NextAdResponse.creativeId converts both.
     */
    private val nullableAnyAdapter: JsonAdapter<Any?> =
        moshi.adapter(Any::class.java, emptySet(), "creativeIdField")

    private val nullableIntAdapter: JsonAdapter<Int?> =
        moshi.adapter(Int::class.javaObjectType, emptySet(), "durationS")

    private val nullableLongAdapter: JsonAdapter<Long?> =
        moshi.adapter(Long::class.javaObjectType, emptySet(), "fileSize")

    private val nullableAdMetadataAdapter: JsonAdapter<AdMetadata?> =
        moshi.adapter(AdMetadata::class.java, emptySet(), "metadata")

    /**
     * Filled on the first fromJson call that needs default handling and reused afterwards;
     * concurrent first calls may each look it up, and the last write stays.
     */
    @Volatile
    private var constructorRef: Constructor<NextAdResponse>? = null

    override fun toString(): String = buildString {
        append("GeneratedJsonAdapter(").append("NextAdResponse").append(')')
    }

    /**
     * Absent keys leave their locals null, and every parameter is nullable, so a sparse or empty
     * object still yields an instance rather than failing; a repeated key overwrites the earlier
     * value.
     */
    override fun fromJson(reader: JsonReader): NextAdResponse? {
        var requestId: String? = null
        var creativeIdField: Any? = null
        var creativeUrl: String? = null
        var mimeType: String? = null
        var durationS: Int? = null
        var slotIndex: Int? = null
        var sourceType: String? = null
        var fileSize: Long? = null
        var checksum: String? = null
        var cacheTtlS: Int? = null
        var metadata: AdMetadata? = null
        var campaignId: Int? = null
        var allocationId: Int? = null
        var loopVersion: Int? = null
        var validFrom: String? = null
        var validUntil: String? = null

        // A cleared bit marks a parameter with a default value that was present in the JSON.
        var mask0 = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys, reported as -1, have both name and value consumed so the
                    // reader stays aligned on the next key.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    requestId = nullableStringAdapter.fromJson(reader)
                }

                1 -> {
                    creativeIdField = nullableAnyAdapter.fromJson(reader)
                    // Bit n matches constructor parameter n: creativeIdField is parameter 1, hence
                    // mask 2; metadata through validUntil are parameters 10 to 15, hence 1024
                    // through 32768.
                    mask0 = mask0 and 2.inv()
                }

                2 -> {
                    creativeUrl = nullableStringAdapter.fromJson(reader)
                }

                3 -> {
                    mimeType = nullableStringAdapter.fromJson(reader)
                }

                4 -> {
                    durationS = nullableIntAdapter.fromJson(reader)
                }

                5 -> {
                    slotIndex = nullableIntAdapter.fromJson(reader)
                }

                6 -> {
                    sourceType = nullableStringAdapter.fromJson(reader)
                }

                7 -> {
                    fileSize = nullableLongAdapter.fromJson(reader)
                }

                8 -> {
                    checksum = nullableStringAdapter.fromJson(reader)
                }

                9 -> {
                    cacheTtlS = nullableIntAdapter.fromJson(reader)
                }

                10 -> {
                    metadata = nullableAdMetadataAdapter.fromJson(reader)
                    mask0 = mask0 and 1024.inv()
                }

                11 -> {
                    campaignId = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 2048.inv()
                }

                12 -> {
                    allocationId = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 4096.inv()
                }

                13 -> {
                    loopVersion = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 8192.inv()
                }

                14 -> {
                    validFrom = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 16384.inv()
                }

                15 -> {
                    validUntil = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 32768.inv()
                }
            }
        }
        reader.endObject()

        // 0xffff03fd is -1 with bits 1 and 10 to 15 cleared, meaning every defaulted key appeared,
        // so no defaults are needed and the ordinary constructor runs. Example: an object carrying
        // only creative_id among those keys leaves mask 0xfffffffd, which fails this test.
        if (mask0 == 0xffff03fd.toInt()) {
            return NextAdResponse(
                requestId = requestId,
                creativeIdField = creativeIdField,
                creativeUrl = creativeUrl,
                mimeType = mimeType,
                durationS = durationS,
                slotIndex = slotIndex,
                sourceType = sourceType,
                fileSize = fileSize,
                checksum = checksum,
                cacheTtlS = cacheTtlS,
                metadata = metadata,
                campaignId = campaignId,
                allocationId = allocationId,
                loopVersion = loopVersion,
                validFrom = validFrom,
                validUntil = validUntil
            )
        }

        // The synthetic default constructor takes the sixteen parameters plus an int mask and a
        // marker; set bits tell it to substitute that parameter's declared default, which for
        // every defaulted property here is null.
        val localConstructor = constructorRef ?: NextAdResponse::class.java
            .getDeclaredConstructor(
                String::class.java,         // requestId
                Any::class.java,            // creativeIdField
                String::class.java,         // creativeUrl
                String::class.java,         // mimeType
                Int::class.javaObjectType,  // durationS
                Int::class.javaObjectType,  // slotIndex
                String::class.java,         // sourceType
                Long::class.javaObjectType, // fileSize
                String::class.java,         // checksum
                Int::class.javaObjectType,  // cacheTtlS
                AdMetadata::class.java,     // metadata
                Int::class.javaObjectType,  // campaignId
                Int::class.javaObjectType,  // allocationId
                Int::class.javaObjectType,  // loopVersion
                String::class.java,         // validFrom
                String::class.java,         // validUntil
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { constructorRef = it }

        // The trailing null fills the marker slot, which exists only to give the synthetic
        // constructor a distinct signature; exceptions thrown inside the constructor arrive
        // wrapped by reflection.
        return localConstructor.newInstance(
            requestId,
            creativeIdField,
            creativeUrl,
            mimeType,
            durationS,
            slotIndex,
            sourceType,
            fileSize,
            checksum,
            cacheTtlS,
            metadata,
            campaignId,
            allocationId,
            loopVersion,
            validFrom,
            validUntil,
            mask0,
            null,  // DefaultConstructorMarker
        )
    }

    /**
     * Null is rejected rather than written, so callers needing a JSON null must wrap this adapter
     * with nullSafe() as the message says.
     */
    override fun toJson(writer: JsonWriter, value_: NextAdResponse?) {
        if (value_ == null) {
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        // Keys are written in the same order as options, with each value, null included, handed to
        // its type's adapter, so whether null fields appear depends on the writer's null
        // serialization setting.
        writer.beginObject()
        writer.name("request_id")
        nullableStringAdapter.toJson(writer, value_.requestId)

        writer.name("creative_id")
        nullableAnyAdapter.toJson(writer, value_.creativeIdField)

        writer.name("creative_url")
        nullableStringAdapter.toJson(writer, value_.creativeUrl)

        writer.name("mime_type")
        nullableStringAdapter.toJson(writer, value_.mimeType)

        writer.name("duration_s")
        nullableIntAdapter.toJson(writer, value_.durationS)

        writer.name("slot_index")
        nullableIntAdapter.toJson(writer, value_.slotIndex)

        writer.name("source_type")
        nullableStringAdapter.toJson(writer, value_.sourceType)

        writer.name("file_size")
        nullableLongAdapter.toJson(writer, value_.fileSize)

        writer.name("checksum")
        nullableStringAdapter.toJson(writer, value_.checksum)

        writer.name("cache_ttl_s")
        nullableIntAdapter.toJson(writer, value_.cacheTtlS)

        writer.name("metadata")
        nullableAdMetadataAdapter.toJson(writer, value_.metadata)

        writer.name("campaign_id")
        nullableIntAdapter.toJson(writer, value_.campaignId)

        writer.name("allocation_id")
        nullableIntAdapter.toJson(writer, value_.allocationId)

        writer.name("loop_version")
        nullableIntAdapter.toJson(writer, value_.loopVersion)

        writer.name("valid_from")
        nullableStringAdapter.toJson(writer, value_.validFrom)

        writer.name("valid_until")
        nullableStringAdapter.toJson(writer, value_.validUntil)

        writer.endObject()
    }
}
