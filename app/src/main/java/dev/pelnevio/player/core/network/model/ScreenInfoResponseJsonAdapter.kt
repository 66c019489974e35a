/*
 * Converts ScreenInfoResponse to and from a JSON object with snake_case keys using Moshi. The
 * per-type adapters are fetched from the Moshi instance once, at construction, and serve both
 * directions. fromJson walks the object once. It matches each key to a local variable by that
 * key's index in options, then builds the response. toJson writes the same keys in the same fixed
 * order. Only screen_id is required; every other field may be absent or null.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ScreenInfoResponseJsonAdapter(moshi: Moshi) : JsonAdapter<ScreenInfoResponse>() {
    /**
     * The order of these keys fixes the indices that selectName returns, so the branches in
     * fromJson must match it. Inserting a key here shifts every later index.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("screen_id", "name", "location",
        "timezone", "locale", "screen_type", "screen_width", "screen_height", "screen_inches",
        "brand", "model", "serial_number", "resolution", "device_type", "mac_address",
        "gps_latitude", "gps_longitude", "is_paired", "status", "device_status", "is_active",
        "updated_at")

    /**
     * Used only for screen_id, the one non-nullable property. The field name passed here is what
     * Moshi reports in error messages.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
        "screenId")

    /**
     * Shared by every string field in both directions. A null result is stored as is, without
     * raising an error.
     */
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
        "name")

    /**
     * javaObjectType requests the boxed Integer, so a missing or null width or height stays null
     * instead of becoming 0.
     */
    private val intOrNullAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
        emptySet(), "screenWidth")

    private val doubleOrNullAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
        emptySet(), "screenInches")

    private val booleanOrNullAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
        emptySet(), "isPaired")

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("ScreenInfoResponse").append(')')
    }

    /**
     * Every local starts as null, so a key absent from the JSON leaves its property null. The
     * exception is screen_id, which fails at construction.
     */
    override fun fromJson(reader: JsonReader): ScreenInfoResponse {
        var screenId: Int? = null
        var name: String? = null
        var location: String? = null
        var timezone: String? = null
        var locale: String? = null
        var screenType: String? = null
        var screenWidth: Int? = null
        var screenHeight: Int? = null
        var screenInches: Double? = null
        var brand: String? = null
        var model: String? = null
        var serialNumber: String? = null
        var resolution: String? = null
        var deviceType: String? = null
        var macAddress: String? = null
        var gpsLatitude: Double? = null
        var gpsLongitude: Double? = null
        var isPaired: Boolean? = null
        var status: String? = null
        var deviceStatus: String? = null
        var isActive: Boolean? = null
        var updatedAt: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit "screen_id": null fails immediately with unexpectedNull. This is
                // distinct from the missingProperty error raised when the key is absent
                // altogether.
                0 -> screenId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("screenId",
                    "screen_id", reader)
                1 -> name = stringAdapter.fromJson(reader)
                2 -> location = stringAdapter.fromJson(reader)
                3 -> timezone = stringAdapter.fromJson(reader)
                4 -> locale = stringAdapter.fromJson(reader)
                5 -> screenType = stringAdapter.fromJson(reader)
                6 -> screenWidth = intOrNullAdapter.fromJson(reader)
                7 -> screenHeight = intOrNullAdapter.fromJson(reader)
                8 -> screenInches = doubleOrNullAdapter.fromJson(reader)
                9 -> brand = stringAdapter.fromJson(reader)
                10 -> model = stringAdapter.fromJson(reader)
                11 -> serialNumber = stringAdapter.fromJson(reader)
                12 -> resolution = stringAdapter.fromJson(reader)
                13 -> deviceType = stringAdapter.fromJson(reader)
                14 -> macAddress = stringAdapter.fromJson(reader)
                15 -> gpsLatitude = doubleOrNullAdapter.fromJson(reader)
                16 -> gpsLongitude = doubleOrNullAdapter.fromJson(reader)
                17 -> isPaired = booleanOrNullAdapter.fromJson(reader)
                18 -> status = stringAdapter.fromJson(reader)
                19 -> deviceStatus = stringAdapter.fromJson(reader)
                20 -> isActive = booleanOrNullAdapter.fromJson(reader)
                21 -> updatedAt = stringAdapter.fromJson(reader)
                -1 -> {
                    // Both the name and its value must be skipped to keep the reader aligned on
                    // the next key. For example, an extra "firmware": {...} is dropped whole.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If screen_id never appeared, the entire object has already been consumed when
        // missingProperty is thrown.
        return ScreenInfoResponse(
            screenId = screenId ?: throw Util.missingProperty("screenId", "screen_id", reader),
            name = name,
            location = location,
            timezone = timezone,
            locale = locale,
            screenType = screenType,
            screenWidth = screenWidth,
            screenHeight = screenHeight,
            screenInches = screenInches,
            brand = brand,
            model = model,
            serialNumber = serialNumber,
            resolution = resolution,
            deviceType = deviceType,
            macAddress = macAddress,
            gpsLatitude = gpsLatitude,
            gpsLongitude = gpsLongitude,
            isPaired = isPaired,
            status = status,
            deviceStatus = deviceStatus,
            isActive = isActive,
            updatedAt = updatedAt
        )
    }

    /**
     * A null root value is rejected outright. Callers that need to write null must use the
     * nullSafe wrapper named in the message.
     */
    override fun toJson(writer: JsonWriter, value: ScreenInfoResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every property gets a key, including null ones. Whether a null value is actually emitted
        // depends on the writer's serializeNulls setting.
        writer.beginObject()
        writer.name("screen_id")
        intAdapter.toJson(writer, value.screenId)
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("location")
        stringAdapter.toJson(writer, value.location)
        writer.name("timezone")
        stringAdapter.toJson(writer, value.timezone)
        writer.name("locale")
        stringAdapter.toJson(writer, value.locale)
        writer.name("screen_type")
        stringAdapter.toJson(writer, value.screenType)
        writer.name("screen_width")
        intOrNullAdapter.toJson(writer, value.screenWidth)
        writer.name("screen_height")
        intOrNullAdapter.toJson(writer, value.screenHeight)
        writer.name("screen_inches")
        doubleOrNullAdapter.toJson(writer, value.screenInches)
        writer.name("brand")
        stringAdapter.toJson(writer, value.brand)
        writer.name("model")
        stringAdapter.toJson(writer, value.model)
        writer.name("serial_number")
        stringAdapter.toJson(writer, value.serialNumber)
        writer.name("resolution")
        stringAdapter.toJson(writer, value.resolution)
        writer.name("device_type")
        stringAdapter.toJson(writer, value.deviceType)
        writer.name("mac_address")
        stringAdapter.toJson(writer, value.macAddress)
        writer.name("gps_latitude")
        doubleOrNullAdapter.toJson(writer, value.gpsLatitude)
        writer.name("gps_longitude")
        doubleOrNullAdapter.toJson(writer, value.gpsLongitude)
        writer.name("is_paired")
        booleanOrNullAdapter.toJson(writer, value.isPaired)
        writer.name("status")
        stringAdapter.toJson(writer, value.status)
        writer.name("device_status")
        stringAdapter.toJson(writer, value.deviceStatus)
        writer.name("is_active")
        booleanOrNullAdapter.toJson(writer, value.isActive)
        writer.name("updated_at")
        stringAdapter.toJson(writer, value.updatedAt)
        writer.endObject()
    }
}
