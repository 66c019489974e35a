/*
 * Holds application status values read from JSON, mapping snake_case keys to properties; every
 * property is nullable with a null default, so an absent key leaves it null.
 */
package dev.pelnevio.player.core.network.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AppData(
    @Json(name = "app_version") val appVersion: String? = null,
    val version: String? = null,
    @Json(name = "last_sync") val lastSync: String? = null,
    @Json(name = "offline_buffer_mb") val offlineBufferMb: Long? = null,
    @Json(name = "recent_errors") val recentErrors: List<String>? = null,
    val errors: List<String>? = null,
    @Json(name = "crash_logs") val crashLogs: List<String>? = null
)
