/*
 * Converts PairingRefreshResponse to and from JSON through Moshi. fromJson reads keys in any order
 * and requires pairing_code and expires_in_seconds. It uses a bit mask to record which of the five
 * defaulted fields arrived; message has no default and gets no bit. When every defaulted field is
 * present, fromJson calls the constructor directly; otherwise a cached reflective default-argument
 * constructor fills in the missing defaults. toJson writes all eight fields in declaration order.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class PairingRefreshResponseJsonAdapter(moshi: Moshi) :
    JsonAdapter<PairingRefreshResponse>() {
    /**
     * A name's index here is both its branch number in fromJson and its constructor parameter
     * position, which sets its mask bit, so the list, the branches and the constructor must stay
     * in the same order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("pairing_code",
        "expires_in_seconds", "qr_redirect_url", "qr_code_data_uri", "qr_payload", "message",
        "team_id", "team_name")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
        emptySet(), "pairingCode")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.javaPrimitiveType,
        emptySet(), "expiresInSeconds")


    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter<String?>(String::class.java, emptySet(), "qrRedirectUrl")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter<Int?>(Int::class.javaObjectType,
        emptySet(), "teamId")

    /**
     * The synthetic default-argument constructor of [PairingRefreshResponse], looked up lazily.
     */
    @Volatile
    private var constructorRef: Constructor<PairingRefreshResponse>? = null

    /**
     * Capacity 44 is the built text's exact length: 21 prefix characters, 22 for the class name
     * and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(44) {
            append("GeneratedJsonAdapter(").append("PairingRefreshResponse").append(')')
        }

    public override fun fromJson(reader: JsonReader): PairingRefreshResponse {
        var pairingCode: String? = null
        var expiresInSeconds: Int? = null
        var qrRedirectUrl: String? = null
        var qrCodeDataUri: String? = null
        var qrPayload: String? = null
        var message: String? = null
        var teamId: Int? = null
        var teamName: String? = null
        // All bits start set; bits 2, 3, 4, 6 and 7 are cleared as those fields are read, while
        // bits 0, 1 and 5 never change.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
          when (reader.selectName(options)) {
              // A JSON null for either required field fails at once with unexpectedNull; a missing
              // key only fails after the loop through missingProperty.
              0 -> pairingCode = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("pairingCode", "pairing_code", reader)
              1 -> expiresInSeconds = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("expiresInSeconds", "expires_in_seconds", reader)
              2 -> {
                qrRedirectUrl = nullableStringAdapter.fromJson(reader)
                // Cleared even when the value is JSON null, so an explicit null replaces the
                // default rather than triggering it.
                mask0 = mask0 and (1 shl 2).inv()
              }
              3 -> {
                qrCodeDataUri = nullableStringAdapter.fromJson(reader)
                mask0 = mask0 and (1 shl 3).inv()
              }
              4 -> {
                qrPayload = nullableStringAdapter.fromJson(reader)
                mask0 = mask0 and (1 shl 4).inv()
              }
              5 -> {
                // There is no mask update because message has no default, so an absent key leaves
                // it null and null is passed to the constructor.
                message = nullableStringAdapter.fromJson(reader)
              }
              6 -> {
                teamId = nullableIntAdapter.fromJson(reader)
                mask0 = mask0 and (1 shl 6).inv()
              }
              7 -> {
                teamName = nullableStringAdapter.fromJson(reader)
                mask0 = mask0 and (1 shl 7).inv()
              }
              -1 -> {
                  // Unknown keys are skipped together with their values, so extra fields do not
                  // stop parsing.
                  reader.skipName()
                  reader.skipValue()
              }
          }
        }
        reader.endObject()
        // Clearing bits 2, 3, 4, 6 and 7 from 0xff leaves 255 − 4 − 8 − 16 − 64 − 128 = 35, or
        // 0x23, so 0xffffff23 means every defaulted field appeared; a missing team_name leaves bit
        // 7 set and takes the reflection path.
        if (mask0 == 0xffffff23.toInt()) {
          // All parameters with defaults are set, invoke the constructor directly
          return PairingRefreshResponse(
              pairingCode = pairingCode ?: throw Util.missingProperty("pairingCode", "pairing_code", reader),
              expiresInSeconds = expiresInSeconds ?: throw Util.missingProperty("expiresInSeconds", "expires_in_seconds", reader),
              qrRedirectUrl = qrRedirectUrl,
              qrCodeDataUri = qrCodeDataUri,
              qrPayload = qrPayload,
              message = message,
              teamId = teamId,
              teamName = teamName
          )
        }
        // Reflection fallback for default-arg constructors
        val localConstructor = this.constructorRef ?:
            PairingRefreshResponse::class.java.getDeclaredConstructor(String::class.java,
                Integer.TYPE, String::class.java, String::class.java, String::class.java,
                String::class.java, Integer::class.java, String::class.java, Integer.TYPE,
                Util.DEFAULT_CONSTRUCTOR_MARKER)
            .also { this.constructorRef = it }
        // The arguments follow the looked-up signature: the eight fields, then the mask whose set
        // bits mark the defaults to apply, then a null marker; the constructor is kept in
        // constructorRef so later calls skip the lookup.
        val localInstance = localConstructor.newInstance(
            pairingCode ?: throw Util.missingProperty("pairingCode", "pairing_code", reader),
            expiresInSeconds ?: throw Util.missingProperty("expiresInSeconds", "expires_in_seconds", reader),
            qrRedirectUrl,
            qrCodeDataUri,
            qrPayload,
            message,
            teamId,
            teamName,
            mask0,
            null
        )
        return localInstance
    }

    /**
     * Writes each field through its matching adapter in constructor order, passing null fields to
     * the nullable adapters; a null value_ itself is rejected with NullPointerException.
     */
    public override fun toJson(writer: JsonWriter, value_: PairingRefreshResponse?): Unit {
        if (value_ == null) {
          throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("pairing_code")
        stringAdapter.toJson(writer, value_.pairingCode)
        writer.name("expires_in_seconds")
        intAdapter.toJson(writer, value_.expiresInSeconds)
        writer.name("qr_redirect_url")
        nullableStringAdapter.toJson(writer, value_.qrRedirectUrl)
        writer.name("qr_code_data_uri")
        nullableStringAdapter.toJson(writer, value_.qrCodeDataUri)
        writer.name("qr_payload")
        nullableStringAdapter.toJson(writer, value_.qrPayload)
        writer.name("message")
        nullableStringAdapter.toJson(writer, value_.message)
        writer.name("team_id")
        nullableIntAdapter.toJson(writer, value_.teamId)
        writer.name("team_name")
        nullableStringAdapter.toJson(writer, value_.teamName)
        writer.endObject()
    }
}
