/*
 * Converts PairingRefreshRequest to and from JSON through Moshi. fromJson reads keys in any order
 * and uses a bit mask to track whether the defaulted screen_id was seen. If it was, fromJson calls
 * the plain constructor; if not, it calls a cached reflective default-argument constructor so the
 * declared default applies.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class PairingRefreshRequestJsonAdapter(moshi: Moshi) :
    JsonAdapter<PairingRefreshRequest>() {
    /**
     * Each name's index is the branch number fromJson matches on, so this order must stay in step
     * with the when branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("mac_address", "screen_id")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
        emptySet(), "macAddress")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter<Int?>(Int::class.javaObjectType,
        emptySet(), "screenId")

    /**
     * The synthetic default-argument constructor of [PairingRefreshRequest], looked up lazily.
     */
    @Volatile
    private var constructorRef: Constructor<PairingRefreshRequest>? = null

    /**
     * Capacity 43 is the built text's exact length: 21 prefix characters, 21 for the class name
     * and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(43) {
            append("GeneratedJsonAdapter(").append("PairingRefreshRequest").append(')')
        }

    public override fun fromJson(reader: JsonReader): PairingRefreshRequest {
        var macAddress: String? = null
        var screenId: Int? = null
        // Starts with all bits set; reading a defaulted parameter clears the bit at that
        // parameter's position.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
          when (reader.selectName(options)) {
              // A JSON null fails here at once, while a missing key only fails after the loop
              // through missingProperty.
              0 -> macAddress = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("macAddress", "mac_address", reader)
              1 -> {
                screenId = nullableIntAdapter.fromJson(reader)
                // Cleared even for an explicit null, so "screen_id": null counts as set and
                // bypasses the default.
                mask0 = mask0 and (1 shl 1).inv()
              }
              -1 -> {
                  reader.skipName()
                  reader.skipValue()
              }
          }
        }
        reader.endObject()
        // screen_id is parameter 1, and -1 with bit 1 cleared is 0xfffffffd, so any other value
        // means the key was absent.
        if (mask0 == 0xfffffffd.toInt()) {
          // All parameters with defaults are set, invoke the constructor directly
          return PairingRefreshRequest(
              macAddress = macAddress ?: throw Util.missingProperty("macAddress", "mac_address", reader),
              screenId = screenId
          )
        }
        // Reflection fallback for default-arg constructors
        val localConstructor = this.constructorRef ?:
            PairingRefreshRequest::class.java.getDeclaredConstructor(String::class.java,
                Integer::class.java, Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER)
            .also { this.constructorRef = it }
        // Bit 1 is still set in the mask, which tells the constructor to use screenId's default;
        // the trailing null fills the marker parameter.
        return localConstructor.newInstance(
            macAddress ?: throw Util.missingProperty("macAddress", "mac_address", reader),
            screenId,
            mask0,
            null
        )
    }

    public override fun toJson(writer: JsonWriter, value_: PairingRefreshRequest?): Unit {
        if (value_ == null) {
          throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("mac_address")
        stringAdapter.toJson(writer, value_.macAddress)
        writer.name("screen_id")
        nullableIntAdapter.toJson(writer, value_.screenId)
        writer.endObject()
    }
}
