/*
 * Models the outcomes of a heartbeat: three fixed states plus a transient error holding its HTTP
 * code.
 */
package dev.pelnevio.player.feature.telemetry

sealed class HeartbeatResult {
    object Success : HeartbeatResult()
    object ScreenRemoved : HeartbeatResult()
    object NotProvisioned : HeartbeatResult()
    data class TransientError(val httpCode: Int) : HeartbeatResult()
}
