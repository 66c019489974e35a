/*
 * Reads the kiosk state for display: whether this app is device owner, and the current lock task
 * mode as a short label.
 */
package dev.pelnevio.player.core.tv

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.Context

data class KioskStatus(val isDeviceOwner: Boolean, val lockTaskLabel: String)

object KioskStatusReader {
    fun read(context: Context): KioskStatus {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // LOCKED is lock task started under device policy and PINNED is screen pinning; NONE and
        // any other value read as "none".
        val label = when (am.lockTaskModeState) {
            ActivityManager.LOCK_TASK_MODE_LOCKED -> "locked"
            ActivityManager.LOCK_TASK_MODE_PINNED -> "pinned"
            else -> "none"
        }
        return KioskStatus(dpm.isDeviceOwnerApp(context.packageName), label)
    }
}
