package dev.pelnevio.player.core.tv

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import timber.log.Timber

/** The device-admin component named in the manifest; the device owner is set to it by adb. */
class KioskDeviceAdminReceiver : DeviceAdminReceiver()

object KioskPolicyManager {
    /**
     * As device owner, lets this app pin itself in lock task mode. Without device ownership
     * nothing is changed.
     */
    fun applyIfOwner(context: Context) {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        if (!dpm.isDeviceOwnerApp(context.packageName)) {
            Timber.i("Not device owner — kiosk policy not applied")
            return
        }
        val admin = ComponentName(context, KioskDeviceAdminReceiver::class.java)
        dpm.setLockTaskPackages(admin, arrayOf(context.packageName))
        Timber.i("Device owner — lock task permitted for ${context.packageName}")
    }
}
