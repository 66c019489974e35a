/*
 * Names the transport of the active network as a short string.
 */
package dev.pelnevio.player.core.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class NetworkMonitor @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /** The active network's transport: "ethernet", "wifi", "cellular", "other" or "none". */
    fun getNetworkType(): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or no capabilities for it, gives "none".
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "none"
        // Checked in this order, so a network with both Ethernet and Wi-Fi transports reports
        // "ethernet", and one with none of the three reports "other".
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "other"
        }
    }
}
