/*
 * Converts FlatAsset to and from JSON by reading each key through a type-specific adapter and
 * collecting the values in local variables. While reading, it keeps a bitmask that records which
 * defaulted properties were actually present. If all of them were present, the primary constructor
 * is called directly. Otherwise the defaults-aware constructor is looked up once, cached, and
 * passed the mask so that absent properties take their declared defaults. Writing emits every
 * property in a fixed key order.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class FlatAssetJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<FlatAsset>() {
    /**
     * The order of these names fixes the indices returned by selectName, so it must match the
     * branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "type", "mime_type",
            "uri", "duration", "file_size", "checksum", "cache_ttl", "campaign_id",
            "allocation_id", "loop_version", "valid_from", "valid_until")

    /**
     * Reading into Any lets an id arrive as either a number or a string. Moshi reads JSON numbers
     * as Double, which the id getter in FlatAsset turns back into an integer string.
     */
    private val anyAdapter: JsonAdapter<Any> = moshi.adapter(Any::class.java, emptySet(), "idField")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "type")

    private val nullableIntAdapter: JsonAdapter<Int?> =
            moshi.adapter(Int::class.javaObjectType, emptySet(), "duration")

    private val nullableLongAdapter: JsonAdapter<Long?> =
            moshi.adapter(Long::class.javaObjectType, emptySet(), "fileSize")

    /**
     * Filled in on first use. Two threads racing here would both do the same reflective lookup,
     * which does no harm.
     */
    @Volatile
    private var constructorRef: Constructor<FlatAsset>? = null

    override fun toString(): String = buildString(31) {
            append("GeneratedJsonAdapter(").append("FlatAsset").append(')') }

    override fun fromJson(reader: JsonReader): FlatAsset {
        var idField: Any? = null
        var type: String? = null
        var mimeType: String? = null
        var uri: String? = null
        var duration: Int? = null
        var fileSize: Long? = null
        var checksum: String? = null
        var cacheTtl: Int? = null
        var campaignId: Int? = null
        var allocationId: Int? = null
        var loopVersion: Int? = null
        var validFrom: String? = null
        var validUntil: String? = null
        // Every bit starts set. Each defaulted property that is read clears its own bit, where the
        // bit index is the property's parameter position.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Keys the data class doesn't declare are skipped along with their values, so
                    // extra fields on the wire are tolerated.
                    reader.skipValue()
                }
                // An explicit null id fails at once. A missing id is only detected after the
                // object has been fully read.
                0 -> idField = anyAdapter.fromJson(reader) ?: throw Util.unexpectedNull("idField",
                    "id", reader)
                1 -> {
                    type = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    mimeType = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                // uri and duration have no defaults, so they don't touch the mask. If absent, they
                // stay null.
                3 -> uri = nullableStringAdapter.fromJson(reader)
                4 -> duration = nullableIntAdapter.fromJson(reader)
                5 -> {
                    fileSize = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    checksum = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    cacheTtl = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    campaignId = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
                9 -> {
                    allocationId = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffdff.toInt()
                }
                10 -> {
                    loopVersion = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffbff.toInt()
                }
                11 -> {
                    validFrom = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffff7ff.toInt()
                }
                12 -> {
                    validUntil = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffefff.toInt()
                }
                else -> Unit
            }
        }
        reader.endObject()
        // Bits 0, 3 and 4 (id, uri, duration) are never cleared, and bits 13 and up stay set. This
        // value therefore means all ten defaulted properties were present, so no defaults are
        // needed. Example: a payload missing only checksum leaves bit 6 set, so the mask differs
        // and the reflective path is taken.
        if (mask0 == 0xffffe019.toInt()) {
             if (idField == null) throw Util.missingProperty("idField", "id", reader)
            return FlatAsset(idField, type, mimeType, uri, duration, fileSize, checksum, cacheTtl,
                    campaignId, allocationId, loopVersion, validFrom, validUntil)
        }
        // The parameter list mirrors the primary constructor, followed by an Int mask and the
        // default-constructor marker. In that constructor, a set bit means "use the default".
        val localConstructor: Constructor<FlatAsset> = this.constructorRef ?:
                FlatAsset::class.java.getDeclaredConstructor(Any::class.java, String::class.java,
                String::class.java, String::class.java, Int::class.javaObjectType,
                Long::class.javaObjectType, String::class.java, Int::class.javaObjectType,
                Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType,
                String::class.java, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    this.constructorRef = it
                }
        if (idField == null) throw Util.missingProperty("idField", "id", reader)
        // The trailing null fills the marker slot. Values read for present properties are passed
        // as-is, and those whose mask bit is still set are replaced by their defaults.
        return localConstructor.newInstance(
            idField,
            type,
            mimeType,
            uri,
            duration,
            fileSize,
            checksum,
            cacheTtl,
            campaignId,
            allocationId,
            loopVersion,
            validFrom,
            validUntil,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value_: FlatAsset?) {
        if (value_ == null) {
            // A null value is rejected here. Callers that need to write null must wrap this
            // adapter with nullSafe().
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        // The raw idField is written back as it was, so a numeric id stays numeric in the output.
        anyAdapter.toJson(writer, value_.idField)
        writer.name("type")
        nullableStringAdapter.toJson(writer, value_.type)
        writer.name("mime_type")
        nullableStringAdapter.toJson(writer, value_.mimeType)
        writer.name("uri")
        nullableStringAdapter.toJson(writer, value_.uri)
        // Whether null-valued properties appear in the output is decided by the writer's
        // serializeNulls setting.
        writer.name("duration")
        nullableIntAdapter.toJson(writer, value_.duration)
        writer.name("file_size")
        nullableLongAdapter.toJson(writer, value_.fileSize)
        writer.name("checksum")
        nullableStringAdapter.toJson(writer, value_.checksum)
        writer.name("cache_ttl")
        nullableIntAdapter.toJson(writer, value_.cacheTtl)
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
