/*
 * Keeps provisioning data and player settings in one encrypted SharedPreferences file, opened
 * lazily the first time any property is read or written. Each property setter writes through
 * apply(), which returns before the disk write finishes, while persistProvisioningSession and
 * clearProvisioning write through commit(), which blocks until it is done. Whether the device
 * counts as provisioned comes from the stored token together with either a device id or a positive
 * screen id. The companion object repeats that check for code that has no injected instance,
 * opening the same file under the same schemes. Absent keys fall back to defaults, so after
 * clearProvisioning the operational settings read as their defaults again.
 */
package dev.pelnevio.player.core.data.prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import timber.log.Timber

/**
 * Stores provisioning data and operational settings using AndroidX
 * Security's EncryptedSharedPreferences.
 *
 * Keys are encrypted with AES-256-SIV and values with AES-256-GCM under
 * an AES-256-GCM master key, so provisioning tokens (accessToken,
 * accessCode, mqttPassword) are not stored in plain text.
 */
@Singleton
class SecurePrefs @Inject constructor(
    @ApplicationContext private val context: Context,
) {

    /**
     * Built on first access rather than in the constructor; Kotlin's default lazy is synchronized,
     * so threads racing on the first access create the key and the file once.
     */
    private val prefs: SharedPreferences by lazy {
        // Names the Android Keystore master key that encrypts the file's own key sets.
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            PREFS_FILE,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    // ── Provisioning data ────────────────────────────────────────────

    var deviceId: String?
        get() = prefs.getString("device_id", null)
        set(v) { prefs.edit().putString("device_id", v).apply() }

    var accessToken: String?
        get() = prefs.getString("access_token", null)
        set(v) { prefs.edit().putString("access_token", v).apply() }

    /**
     * Zero stands for "no screen": the getter maps 0 or any negative number to null, and the
     * setter stores null as 0, so set(null) then get() gives null, and so does set(-3).
     */
    var screenId: Int?
        get() = prefs.getInt("screen_id", 0).takeIf { it > 0 }
        set(v) { prefs.edit().putInt("screen_id", v ?: 0).apply() }

    var apiEndpoint: String?
        get() = prefs.getString("api_endpoint", null)
        set(v) { prefs.edit().putString("api_endpoint", v).apply() }

    var scheduleVersion: String?
        get() = prefs.getString("schedule_version", null)
        set(v) { prefs.edit().putString("schedule_version", v).apply() }

    var operatingHours: String?
        get() = prefs.getString("operating_hours", null)
        set(v) { prefs.edit().putString("operating_hours", v).apply() }

    /** PIN for technician access. Defaults to "1234" when none is stored. */
    var techPin: String
        get() = prefs.getString("tech_pin", null) ?: "1234"
        set(v) { prefs.edit().putString("tech_pin", v).apply() }

    /** Runtime mode flag; false by default. */
    var useRuntimeMode: Boolean
        get() = prefs.getBoolean("use_runtime_mode", false)
        set(v) { prefs.edit().putBoolean("use_runtime_mode", v).apply() }

    var macAddress: String?
        get() = prefs.getString("mac_address", null)
        set(v) { prefs.edit().putString("mac_address", v).apply() }

    var mqttUsername: String?
        get() = prefs.getString("mqtt_username", null)
        set(v) { prefs.edit().putString("mqtt_username", v).apply() }

    var mqttPassword: String?
        get() = prefs.getString("mqtt_password", null)
        set(v) { prefs.edit().putString("mqtt_password", v).apply() }

    var accessCode: String?
        get() = prefs.getString("access_code", null)
        set(v) { prefs.edit().putString("access_code", v).apply() }

    var lastSync: String?
        get() = prefs.getString("last_sync", null)
        set(v) { prefs.edit().putString("last_sync", v).apply() }

    /**
     * Reads true whenever the key is absent, including after clearProvisioning removes it.
     */
    var isActive: Boolean
        get() = prefs.getBoolean("is_active", true)
        set(v) { prefs.edit().putBoolean("is_active", v).apply() }

    var sessionId: String?
        get() = prefs.getString("session_id", null)
        set(v) { prefs.edit().putString("session_id", v).apply() }

    /** Unix timestamp (ms) when the current access token expires. 0 = not set. */
    var tokenExpiresAt: Long
        get() = prefs.getLong("token_expires_at", 0L)
        set(v) { prefs.edit().putLong("token_expires_at", v).apply() }

    /**
     * Provisioning flag — true only when both token and an
     * identifier (deviceId or screenId > 0) are present.
     */
    val isProvisioned: Boolean get() = hasProvisionedSession()

    /**
     * The token is checked first, so a blank token gives false whatever the ids are; then a
     * non-blank deviceId is enough, and only otherwise is screenId used, e.g. token "abc",
     * deviceId null, screenId 7 gives true.
     */
    fun hasProvisionedSession(): Boolean {
        if (accessToken.isNullOrBlank()) return false
        if (!deviceId.isNullOrBlank()) return true
        return (screenId ?: 0) > 0
    }

    /**
     * Writes device_id, access_token and screen_id (plus access code,
     * token expiry and operating hours) in a single synchronous commit
     * and logs whether the commit succeeded.
     */
    fun persistProvisioningSession(
        deviceId: String,
        accessToken: String,
        screenId: Int,
        accessCode: String?,
        tokenExpiresAt: Long,
        operatingHoursJson: String?,
    ) {
        // One editor collects every key so they are all written together by the single commit
        // below.
        val editor = prefs.edit()
        editor.putString("device_id", deviceId)
        editor.putString("access_token", accessToken)
        editor.putInt("screen_id", screenId)
        if (accessCode != null) {
            editor.putString("access_code", accessCode)
        } else {
            // A null access code deletes any code left from an earlier session instead of keeping
            // it.
            editor.remove("access_code")
        }
        editor.putLong("token_expires_at", tokenExpiresAt)
        // A null operating-hours value leaves whatever is already stored untouched.
        if (operatingHoursJson != null) {
            editor.putString("operating_hours", operatingHoursJson)
        }

        // commit() blocks the calling thread and reports failure by returning false rather than
        // throwing; the outcome is only logged, because the method returns nothing.
        val committed = editor.commit()
        if (!committed) {
            Timber.e("Failed to commit provisioning session to EncryptedSharedPreferences")
        } else {
            // Only the ids are logged; the token and access code stay out of the log.
            Timber.i("Provisioning session committed: deviceId=$deviceId screenId=$screenId")
        }
    }

    /** Returns true if the token expires within 5 minutes (used to trigger proactive refresh). */
    fun isTokenExpired(): Boolean {
        val expiry = tokenExpiresAt
        // Zero means no expiry was stored, so the token counts as still valid.
        if (expiry == 0L) return false
        // Subtracting 300,000 ms gives the five-minute margin: with expiry 1,000,000 this turns
        // true from 700,000 onward.
        return System.currentTimeMillis() >= expiry - 300_000L
    }

    // ── Operational settings ─────────────────────────────────────────

    var pollIntervalSec: Int
        get() = prefs.getInt("poll_interval_s", 3)
        set(v) { prefs.edit().putInt("poll_interval_s", v).apply() }

    /**
     * 86,400 seconds is 24 hours.
     */
    var cacheTtlSec: Int
        get() = prefs.getInt("cache_ttl_s", 86400)
        set(v) { prefs.edit().putInt("cache_ttl_s", v).apply() }

    var proofOfPlayBatchSize: Int
        get() = prefs.getInt("proof_of_play_batch_size", 50)
        set(v) { prefs.edit().putInt("proof_of_play_batch_size", v).apply() }

    /**
     * Defaults to 1000 when nothing is stored.
     */
    var cacheLimitMb: Int
        get() = prefs.getInt("cache_limit_mb", 1000)
        set(v) { prefs.edit().putInt("cache_limit_mb", v).apply() }

    var inventoryVersion: Int
        get() = prefs.getInt("inventory_version", 0)
        set(v) { prefs.edit().putInt("inventory_version", v).apply() }

    // ── Cleanup ──────────────────────────────────────────────────────

    fun clearProvisioning() {
        // Provisioning and operational keys go in one synchronous commit whose result is not
        // checked; tech_pin, use_runtime_mode and mac_address are not removed and survive.
        prefs.edit()
            .remove("device_id")
            .remove("access_token")
            .remove("access_code")
            .remove("screen_id")
            .remove("api_endpoint")
            .remove("schedule_version")
            .remove("operating_hours")
            .remove("mqtt_username")
            .remove("mqtt_password")
            .remove("session_id")
            .remove("token_expires_at")
            .remove("poll_interval_s")
            .remove("cache_ttl_s")
            .remove("proof_of_play_batch_size")
            .remove("cache_limit_mb")
            .remove("inventory_version")
            .remove("last_sync")
            .remove("is_active")
            .commit()
        // The warning is logged whether or not the commit succeeded.
        Timber.w("Provisioning session cleared")
    }

    companion object {
        /**
         * The lazy instance and openEncryptedPrefs share this name, so both read the same file.
         */
        private const val PREFS_FILE = "pelnevio_secure_prefs"

        /**
         * Standalone helper for callers outside Hilt injection context.
         * Opens the encrypted prefs file directly and checks the
         * provisioning flag without requiring a Hilt-injected instance.
         */
        fun readIsProvisioned(context: Context): Boolean {
            // Any exception from building the key or opening the file is caught, and the device is
            // then reported as not provisioned.
            return try {
                val prefs = openEncryptedPrefs(context)
                val token = prefs.getString("access_token", null)
                if (token.isNullOrBlank()) return false
                if (!prefs.getString("device_id", null).isNullOrBlank()) return true
                // Applies the same rule as hasProvisionedSession to the raw stored values: token,
                // then deviceId, then screen id above zero.
                prefs.getInt("screen_id", 0) > 0
            } catch (e: Exception) {
                Timber.e(e, "Cannot read provisioning flag — treating as not provisioned")
                false
            }
        }

        /**
         * Opens a new instance on every call, with the same key scheme and encryption schemes as
         * the lazy block; both must stay the same for the file to decrypt here.
         */
        private fun openEncryptedPrefs(context: Context): SharedPreferences {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            return EncryptedSharedPreferences.create(
                context,
                PREFS_FILE,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }
    }
}
