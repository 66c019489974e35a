/*
 * Holds the provisioning screen's UI state in one StateFlow, fed by ProvisioningRepository results
 * and callbacks and by the provisioned flag in SecurePrefs. On creation it loads the device
 * identifier and device info. It then either checks an existing provisioning with the backend or
 * starts the pairing flow. Pairing runs in viewModelScope and streams the code, QR data and status
 * messages into the state until the flow's Result settles it. On resume, an unprovisioned device
 * is reset and paired again, while a provisioned one is only checked and logged.
 */
package dev.pelnevio.player.feature.provisioning

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dev.pelnevio.player.core.data.prefs.SecurePrefs
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * ViewModel for the provisioning screen.
 * Delegates all network + polling work to [ProvisioningRepository].
 * This class only manages UI state.
 */
@HiltViewModel
class ProvisioningViewModel @Inject constructor(
    private val repo: ProvisioningRepository,
    private val prefs: SecurePrefs
) : ViewModel() {

    /**
     * Every update replaces the whole value through copy, so fields not named in a copy keep their
     * previous values.
     */
    private val _state = MutableStateFlow(ProvisioningUiState())
    val state: StateFlow<ProvisioningUiState> = _state.asStateFlow()

    init {
        val macAddress = repo.getOrCreateDeviceIdentifier()
        val deviceInfo = repo.getDeviceInfo()
        _state.value = _state.value.copy(
            macAddress = macAddress,
            deviceInfo = deviceInfo
        )
        // When prefs already mark the device provisioned, no pairing starts; the backend check
        // below only picks the status text.
        if (prefs.isProvisioned) {
            _state.value = _state.value.copy(
                status = "Verifying provisioning status...",
                isCheckingStatus = true
            )
            viewModelScope.launch {
                // The check yields true, false or null. Every branch ends with isProvisioned true
                // and isCheckingStatus false, so the saved session is kept whatever the backend
                // answers.
                when (repo.isDeviceStillPaired(macAddress)) {
                    true -> _state.value = _state.value.copy(
                        status = "Already provisioned: ${prefs.deviceId}",
                        isProvisioned = true,
                        isCheckingStatus = false
                    )
                    false -> {
                        Timber.w("Backend reports not paired — keeping local session; use Diagnostics to reset if needed")
                        _state.value = _state.value.copy(
                            status = "Using saved session (backend unpaired flag)",
                            isProvisioned = true,
                            isCheckingStatus = false
                        )
                    }
                    null -> {
                        Timber.w("Could not verify provisioning status (network error) — trusting local prefs")
                        _state.value = _state.value.copy(
                            status = "Already provisioned: ${prefs.deviceId}",
                            isProvisioned = true,
                            isCheckingStatus = false
                        )
                    }
                }
            }
        } else {
            _state.value = _state.value.copy(status = "Initializing pairing...")
            startPairing()
        }
    }

    fun startPairing() {
        val macAddress = ensureDeviceIdentity()
        // Clearing error here means a retry after a failure does not keep showing the old message.
        _state.value = _state.value.copy(isPolling = true, error = null)
        viewModelScope.launch {
            repo.startPairingFlow(
                macAddress = macAddress,
                onCodeGenerated = { code ->
                    _state.value = _state.value.copy(
                        pairingCode = code
                    )
                },
                onQrReady = { refreshData ->
                    _state.value = _state.value.copy(
                        pairingCode = refreshData.pairingCode,
                        qrCodeDataUri = refreshData.qrCodeDataUri
                    )
                },
                onStatusUpdate = { message ->
                    _state.value = _state.value.copy(status = message)
                }
            ).onSuccess {
                // Only the Result ends polling; the per-step callbacks above change the code, QR
                // data and status but leave isPolling set.
                _state.value = _state.value.copy(
                    isPolling = false,
                    isProvisioned = true,
                    status = "Paired successfully!"
                )
            }.onFailure { e ->
                _state.value = _state.value.copy(
                    isPolling = false,
                    error = e.message,
                    status = "Pairing failed"
                )
            }
        }
    }

    fun onScreenResumed() {
        // While a pairing flow is polling, resuming neither checks nor restarts anything.
        if (_state.value.isPolling) return
        viewModelScope.launch {
            val macAddress = ensureDeviceIdentity()
            if (prefs.isProvisioned) {
                // For a provisioned device the answer is only logged, and the state is left
                // unchanged on every outcome.
                when (repo.isDeviceStillPaired(macAddress)) {
                    true -> Unit
                    false -> Timber.w("Backend reports not paired on resume — keeping local session")
                    null -> Timber.w("Skipping provisioning refresh because backend status could not be verified")
                }
            } else {
                // Clears any stale code, QR data and error before the new pairing flow fills them
                // again.
                resetPairingState(status = "Initializing pairing...")
                startPairing()
            }
        }
    }

    fun regenerateCode() {
        startPairing()
    }

    /**
     * Reuses the identifier already in state. Only when it is blank does it ask the repository
     * again and store both the identifier and the device info, so callers get an identifier to
     * pass to the repository.
     */
    private fun ensureDeviceIdentity(): String {
        val currentMacAddress = _state.value.macAddress
        if (currentMacAddress.isNotBlank()) return currentMacAddress

        val macAddress = repo.getOrCreateDeviceIdentifier()
        val deviceInfo = repo.getDeviceInfo()
        _state.value = _state.value.copy(
            macAddress = macAddress,
            deviceInfo = deviceInfo
        )
        return macAddress
    }

    private fun resetPairingState(status: String) {
        _state.value = _state.value.copy(
            isPolling = false,
            isProvisioned = false,
            error = null,
            status = status,
            pairingCode = "",
            qrCodeDataUri = null
        )
    }
}
