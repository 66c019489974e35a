/*
 * Backs a technician diagnostics screen with one state flow that starts locked and shows
 * placeholder values. A matching PIN unlocks the screen and starts a background read of
 * repositories, DAOs, preferences and system APIs, which is written into the state as a single
 * copy. The PoP sync, schedule refresh and cache clear actions each run on the IO dispatcher and
 * then repeat that read, so the counts show the result. Resetting provisioning swaps in a default
 * state, which locks the screen again.
 */
package dev.pelnevio.player.feature.diagnostics

import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import dev.pelnevio.player.BuildConfig
import dev.pelnevio.player.core.data.db.ProofOfPlayDao
import dev.pelnevio.player.core.data.db.TelemetryBufferDao
import dev.pelnevio.player.core.data.prefs.SecurePrefs
import dev.pelnevio.player.core.tv.KioskStatusReader
import dev.pelnevio.player.feature.downloader.DownloadRepository
import dev.pelnevio.player.feature.proofofplay.PopRepository
import dev.pelnevio.player.feature.scheduler.ScheduleRepository
import dev.pelnevio.player.feature.telemetry.MqttService
import java.net.Inet4Address
import java.net.NetworkInterface
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The defaults are what the locked screen shows. A dash marks a detail that is not loaded yet or
 * not available, and tokenExpired starts as true so an unloaded state never looks like a valid
 * token.
 */
data class DiagnosticsUiState(
    val unlocked: Boolean = false,
    val pinError: String? = null,
    // Device identity
    val deviceId: String? = null,
    val screenId: Int? = null,
    // Auth
    val hasAccessToken: Boolean = false,
    val tokenExpired: Boolean = true,
    val baseUrl: String = "",
    // Schedule
    val scheduleVersion: String? = null,
    val loopCount: Int = 0,
    // Assets
    val assetCount: Int = 0,
    val totalSizeText: String = "—",
    // Connectivity
    val mqttConnected: Boolean = false,
    // PoP
    val unsyncedPopCount: Int = 0,
    val unsentTelemetryCount: Int = 0,
    // Provisioning
    val isProvisioned: Boolean = false,
    // Kiosk
    val isDeviceOwner: Boolean = false,
    val lockTaskLabel: String = "—",
    // Device details shown in the status card
    val deviceName: String = "—",
    val macAddress: String = "—",
    val serialNumber: String = "—",
    val androidId: String = "—",
    val bluetoothMac: String = "—",
    val localIp: String = "—",
    val appVersion: String = "—",
)

/**
 * Tech-support diagnostics screen.
 * Unlocked by the technician PIN stored in [SecurePrefs].
 */
@HiltViewModel
class DiagnosticsViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val prefs: SecurePrefs,
    private val popRepo: PopRepository,
    private val scheduleRepo: ScheduleRepository,
    private val downloadRepo: DownloadRepository,
    private val mqttService: MqttService,
    private val telemetryDao: TelemetryBufferDao,
    private val popDao: ProofOfPlayDao,
) : ViewModel() {

    /**
     * All updates go through copy(), so each write replaces the whole snapshot and collectors see
     * every change as one new value.
     */
    private val _state = MutableStateFlow(DiagnosticsUiState())
    val state: StateFlow<DiagnosticsUiState> = _state.asStateFlow()

    /** Checks the entered PIN against the stored technician PIN and unlocks on a match. */
    fun checkPin(pin: String) {
        // Both sides are trimmed, so whitespace around the typed or stored PIN does not cause a
        // mismatch.
        if (pin.trim() == prefs.techPin.trim()) {
            _state.value = _state.value.copy(unlocked = true, pinError = null)
            // Device details are first read here, right after the unlock.
            loadDetails()
        } else {
            // A wrong PIN only sets the error text and leaves the unlocked flag and any loaded
            // details as they were.
            _state.value = _state.value.copy(pinError = "Invalid PIN")
        }
    }

    private fun loadDetails() {
        viewModelScope.launch {
            // Every DAO, repository and network lookup below runs off the main thread.
            withContext(Dispatchers.IO) {
                val assets = downloadRepo.getCount()
                val totalBytes = downloadRepo.getTotalSize()
                val telemetryUnsent = telemetryDao.getUnsentCount()
                val cachedSchedule = scheduleRepo.readLocal()
                // first() takes the current count from the observed flow and then stops
                // collecting, so no subscription is kept open.
                val unsyncedPopCount = popDao.observeUnsyncedCount().first()
                val kioskStatus = KioskStatusReader.read(context)
                
                // This copies over the current state, so unlocked and pinError stay as they are.
                // getSerial and the Bluetooth adapter lookup are wrapped in runCatching, so a
                // thrown exception becomes Build.UNKNOWN or a dash. localIp is the first
                // non-loopback IPv4 address, in the order the system lists the interfaces and
                // their addresses.
                _state.value = _state.value.copy(
                    deviceId = prefs.deviceId,
                    screenId = prefs.screenId,
                    hasAccessToken = prefs.accessToken != null,
                    tokenExpired = prefs.isTokenExpired(),
                    baseUrl = "https://api.signage.example",
                    scheduleVersion = prefs.scheduleVersion,
                    loopCount = cachedSchedule?.loops?.size ?: 0,
                    assetCount = assets,
                    totalSizeText = formatBytes(totalBytes),
                    mqttConnected = mqttService.isConnected,
                    unsyncedPopCount = unsyncedPopCount,
                    unsentTelemetryCount = telemetryUnsent,
                    isProvisioned = prefs.isActive,
                    isDeviceOwner = kioskStatus.isDeviceOwner,
                    lockTaskLabel = kioskStatus.lockTaskLabel,
                    deviceName = "${Build.MANUFACTURER} ${Build.MODEL}",
                    macAddress = prefs.macAddress ?: "—",
                    serialNumber = runCatching { Build.getSerial() }.getOrDefault(Build.UNKNOWN),
                    androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "—",
                    bluetoothMac = runCatching { context.getSystemService(BluetoothManager::class.java)?.adapter?.address }.getOrNull() ?: "—",
                    localIp = NetworkInterface.getNetworkInterfaces().asSequence().flatMap { it.inetAddresses.asSequence() }
                        .firstOrNull { !it.isLoopbackAddress && it is Inet4Address }?.hostAddress ?: "—",
                    appVersion = BuildConfig.VERSION_NAME,
                )
            }
        }
    }

    fun syncPop() {
        viewModelScope.launch(Dispatchers.IO) {
            popRepo.syncBatch()
            // loadDetails starts its own coroutine, so this call returns right away, and the stats
            // are read again only after syncBatch has finished.
            loadDetails() // re-read stats
        }
    }

    fun refreshSchedule() {
        viewModelScope.launch(Dispatchers.IO) {
            // The details are read again only after fetchAndApply returns, so loopCount and
            // scheduleVersion show the fetched schedule.
            scheduleRepo.fetchAndApply()
            loadDetails()
        }
    }

    fun clearCache() {
        viewModelScope.launch(Dispatchers.IO) {
            downloadRepo.deleteAll()
            // Refresh the stats UI
            loadDetails()
        }
    }

    fun resetProvisioning() {
        prefs.clearProvisioning()
        // Replacing the state, rather than copying it, also clears every loaded detail along with
        // the unlocked flag.
        _state.value = DiagnosticsUiState()   // back to locked state
    }

    /** Leaving the app drops the broker connection that this process holds. */
    fun exitApp() = mqttService.disconnect()

    private fun formatBytes(bytes: Long): String {
        val units = arrayOf("B", "KB", "MB", "GB")
        var value = bytes.toDouble()
        var idx = 0
        // The value is divided by 1024 until it drops below 1024 or reaches GB. For example, 1536
        // gives "1.5 KB", and 2199023255552 stops at GB as "2048.0 GB". format uses the default
        // locale, so the decimal separator can vary.
        while (value >= 1024 && idx < units.lastIndex) { value /= 1024; idx++ }
        return "%.1f %s".format(value, units[idx])
    }
}
