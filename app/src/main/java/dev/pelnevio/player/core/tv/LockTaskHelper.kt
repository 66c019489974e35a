package dev.pelnevio.player.core.tv

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import timber.log.Timber

object LockTaskHelper {
    /** Pins the activity when the device policy permits it for this app. */
    fun enter(activity: Activity) {
        val dpm = activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        if (!dpm.isLockTaskPermitted(activity.packageName)) return
        try {
            activity.startLockTask()
        } catch (e: Exception) {
            Timber.w(e, "startLockTask failed")
        }
    }

    /** Leaves lock task mode if the task is locked or pinned. */
    fun exit(activity: Activity) {
        val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        if (am.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE) return
        try {
            activity.stopLockTask()
        } catch (e: Exception) {
            Timber.w(e, "stopLockTask failed")
        }
    }
}
