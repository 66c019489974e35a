/*
 * Converts AppData to and from JSON for Moshi. fromJson matches each key against a fixed table of
 * names, hands the value to a nested adapter for its type, and clears one bit of a mask for each
 * of the seven properties it sees. If every property was seen, it calls the primary constructor
 * directly. Otherwise it calls the Kotlin default-arguments constructor, which it looks up by
 * reflection once and caches in constructorRef. toJson writes all seven keys in a fixed order.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AppDataJsonAdapter(
  moshi: Moshi
) : JsonAdapter<AppData>() {
  /**
   * The order of these names sets the index that selectName returns. Each index maps to one branch
   * and one mask bit below, so reordering the names means changing both.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("app_version", "version",
      "last_sync", "offline_buffer_mb", "recent_errors", "errors", "crash_logs")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "appVersion")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "offlineBufferMb")

  /**
   * One adapter serves recentErrors, errors and crashLogs, since all three are List<String>.
   */
  private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "recentErrors")

  /**
   * Volatile so that a constructor stored by one thread is seen by readers on other threads.
   */
  @Volatile
  private var constructorRef: Constructor<AppData>? = null

  override fun toString(): String = buildString(29) {
      append("GeneratedJsonAdapter(").append("AppData").append(')') }

  override fun fromJson(reader: JsonReader): AppData {
    var appVersion: String? = null
    var version: String? = null
    var lastSync: String? = null
    var offlineBufferMb: Long? = null
    var recentErrors: List<String>? = null
    var errors: List<String>? = null
    var crashLogs: List<String>? = null
    // A cleared bit marks a property that was present in the JSON
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          appVersion = nullableStringAdapter.fromJson(reader)
          // Each branch clears the bit at its own index. A key that appears twice keeps its last
          // value, and an explicit JSON null still clears the bit.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          version = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          lastSync = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          offlineBufferMb = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          recentErrors = nullableListOfStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          errors = nullableListOfStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          crashLogs = nullableListOfStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
      }
    }
    reader.endObject()
    // 0xffffff80 has exactly the low seven bits cleared, so this test passes only when every key
    // was present. For example, with only app_version and version present, mask0 is 0xfffffffc and
    // the else branch runs.
    if (mask0 == 0xffffff80.toInt()) {
      @Suppress("UNCHECKED_CAST")
      return AppData(
        appVersion = appVersion,
        version = version,
        lastSync = lastSync,
        offlineBufferMb = offlineBufferMb,
        recentErrors = recentErrors,
        errors = errors,
        crashLogs = crashLogs
      )
    } else {
      // Each bit still set in mask0 tells the default-arguments constructor to use that property's
      // default value, and the trailing null fills the marker parameter.
      val localConstructor: Constructor<AppData> = this.constructorRef ?:
          AppData::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, Long::class.javaObjectType, List::class.java, List::class.java,
          List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      return localConstructor.newInstance(
          appVersion,
          version,
          lastSync,
          offlineBufferMb,
          recentErrors,
          errors,
          crashLogs,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: AppData?) {
    if (value == null) {
      // Null input is rejected here; writing a nullable value needs the adapter wrapped with
      // nullSafe.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // A null property goes through its nested adapter's null handling, so whether its key appears
    // depends on the writer's serializeNulls setting.
    writer.beginObject()
    writer.name("app_version")
    nullableStringAdapter.toJson(writer, value.appVersion)
    writer.name("version")
    nullableStringAdapter.toJson(writer, value.version)
    writer.name("last_sync")
    nullableStringAdapter.toJson(writer, value.lastSync)
    writer.name("offline_buffer_mb")
    nullableLongAdapter.toJson(writer, value.offlineBufferMb)
    writer.name("recent_errors")
    nullableListOfStringAdapter.toJson(writer, value.recentErrors)
    writer.name("errors")
    nullableListOfStringAdapter.toJson(writer, value.errors)
    writer.name("crash_logs")
    nullableListOfStringAdapter.toJson(writer, value.crashLogs)
    writer.endObject()
  }
}
