/*
 * Converts PairingClaimRequest to and from JSON, requiring pairing_code and treating team_id as an
 * optional, nullable integer. fromJson records in a bit mask which defaulted parameters were
 * actually present. It then either calls the primary constructor directly or calls the data
 * class's synthetic defaults constructor through reflection, and the reflected constructor is
 * cached for later calls. toJson writes both keys every time.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Moshi adapter for [PairingClaimRequest] using the JSON keys "pairing_code" and "team_id".
 */
class PairingClaimRequestJsonAdapter(moshi: Moshi) : JsonAdapter<PairingClaimRequest>() {

  private val options = JsonReader.Options.of("pairing_code", "team_id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "pairingCode")
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "teamId")

  @Volatile private var constructorRef: Constructor<PairingClaimRequest>? = null

  override fun fromJson(reader: JsonReader): PairingClaimRequest? {
    var pairingCode: String? = null
    var teamId: Int? = null
    // All bits start set, and a set bit means the constructor should use that parameter's default;
    // teamId is parameter index 1, so seeing team_id clears bit 1, which gives 0xFFFFFFFD.
    var mask0: Int = -1

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> pairingCode = stringAdapter.fromJson(reader)
          ?: throw Util.unexpectedNull("pairingCode", "pairing_code", reader)
        1 -> {
          teamId = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xFFFFFFFD.toInt() // clear bit 1
        }
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()

    // Every defaulted parameter was present, so the primary constructor can be used directly.
    if (mask0 == 0xFFFFFFFD.toInt()) {
      return PairingClaimRequest(
        pairingCode = pairingCode ?: throw Util.missingProperty("pairingCode", "pairing_code", reader),
        teamId = teamId
      )
    } else {
      // For input such as {"pairing_code":"ABC"}, the mask stays -1, so this path runs and bit 1
      // makes the constructor apply teamId's default of null. The lookup happens once and is
      // stored in the volatile field; racing first calls may each look it up, but they store
      // equivalent constructors.
      val localConstructor: Constructor<PairingClaimRequest> = this.constructorRef
        ?: PairingClaimRequest::class.java.getDeclaredConstructor(
          String::class.java,
          Int::class.javaObjectType,
          Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { this.constructorRef = it }
      // The arguments follow the synthetic signature: the two properties, then the mask, then null
      // for the marker parameter.
      return localConstructor.newInstance(
        pairingCode ?: throw Util.missingProperty("pairingCode", "pairing_code", reader),
        teamId,
        mask0,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: PairingClaimRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("pairing_code")
    stringAdapter.toJson(writer, value_.pairingCode)
    writer.name("team_id")
    nullableIntAdapter.toJson(writer, value_.teamId)
    writer.endObject()
  }

  override fun toString(): String = buildString(41) {
    append("GeneratedJsonAdapter(").append("PairingClaimRequest").append(')')
  }
}
