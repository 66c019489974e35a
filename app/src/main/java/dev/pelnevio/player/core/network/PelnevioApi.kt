/*
 * Declares the backend's HTTP endpoints as Retrofit suspend functions, each returning a Response
 * wrapper, so callers read the status code and error body themselves instead of catching HTTP
 * errors. Paths are relative and are resolved against the base URL of whatever Retrofit instance
 * implements this interface. Optional query parameters such as those of getNextAd and
 * getHealthHistory default to null, and Retrofit leaves a null query parameter out of the URL, so
 * the server then applies its own defaults. Authentication is handled outside the interface:
 * AuthInterceptor adds the Bearer header, and TokenRefresher calls the two token endpoints when
 * the stored token has expired.
 */
package dev.pelnevio.player.core.network

import dev.pelnevio.player.core.network.model.AnnounceRequest
import dev.pelnevio.player.core.network.model.AnnounceResponse
import dev.pelnevio.player.core.network.model.DeviceStatusResponse
import dev.pelnevio.player.core.network.model.HealthHistoryResponse
import dev.pelnevio.player.core.network.model.HeartbeatRequest
import dev.pelnevio.player.core.network.model.HeartbeatResponse
import dev.pelnevio.player.core.network.model.InventoryRequest
import dev.pelnevio.player.core.network.model.InventoryResponse
import dev.pelnevio.player.core.network.model.NextAdResponse
import dev.pelnevio.player.core.network.model.PairingClaimRequest
import dev.pelnevio.player.core.network.model.PairingClaimResponse
import dev.pelnevio.player.core.network.model.PairingRefreshRequest
import dev.pelnevio.player.core.network.model.PairingRefreshResponse
import dev.pelnevio.player.core.network.model.PlayerConfigResponse
import dev.pelnevio.player.core.network.model.PlayerTokenRequest
import dev.pelnevio.player.core.network.model.PlayerTokenResponse
import dev.pelnevio.player.core.network.model.ProofOfPlayBatchRequest
import dev.pelnevio.player.core.network.model.ProofOfPlayBatchResponse
import dev.pelnevio.player.core.network.model.ProofOfPlayRequest
import dev.pelnevio.player.core.network.model.ProofOfPlayResponse
import dev.pelnevio.player.core.network.model.ScheduleResponse
import dev.pelnevio.player.core.network.model.ScreenInfoResponse
import dev.pelnevio.player.core.network.model.SspConfigResponse
import dev.pelnevio.player.core.network.model.SspConfigUpdateRequest
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit API interface for Pelnevio backend.
 */
interface PelnevioApi {

    // =========================================================================
    // Pairing Endpoints
    // =========================================================================

    @POST("pairing/claim/")
    suspend fun claimPairing(@Body request: PairingClaimRequest): Response<PairingClaimResponse>

    // =========================================================================
    // Auth Endpoints
    // =========================================================================

    @POST("player/token/")
    suspend fun getPlayerToken(@Body request: PlayerTokenRequest): Response<PlayerTokenResponse>

    /**
     * Sends no body, so the request carries only the Bearer header that AuthInterceptor adds when
     * a token is stored. Its path contains "player/token/", so AuthInterceptor skips the proactive
     * expiry check here, just as it does for getPlayerToken. TokenRefresher calls this first and
     * falls back to getPlayerToken with the stored screen id and access code, unless the error
     * body contains "Re-pair required".
     */
    @POST("player/token/refresh/")
    suspend fun refreshPlayerToken(): Response<PlayerTokenResponse>

    // =========================================================================
    // Device Announce
    // =========================================================================

    @POST("devices/announce/")
    suspend fun announceDevice(@Body request: AnnounceRequest): Response<AnnounceResponse>

    // =========================================================================
    // Screen Endpoints
    // =========================================================================

    @GET("screen-info/")
    suspend fun getScreenInfo(): Response<ScreenInfoResponse>

    /**
     * Returns a raw ResponseBody rather than a parsed model, so the caller decides how to read the
     * bytes and must consume or close the body to release the connection. Screen endpoints take an
     * Int id, while device endpoints take a String id.
     */
    @GET("screens/{screen_id}/fallback/")
    suspend fun getScreenFallback(@Path("screen_id") screenId: Int): Response<ResponseBody>

    // =========================================================================
    // Schedule Endpoints
    // =========================================================================

    @GET("devices/{device_id}/schedule/")
    suspend fun getSchedule(@Path("device_id") deviceId: String): Response<ScheduleResponse>

    // =========================================================================
    // Ad Endpoints
    // =========================================================================

    @GET("next-ad/")
    suspend fun getNextAd(
        @Query("loop_slot_index") loopSlotIndex: Int? = null,
        @Query("screen_id") screenId: Int? = null,
        @Query("timestamp") timestamp: Long? = null
    ): Response<NextAdResponse>

    // =========================================================================
    // Heartbeat Endpoint
    // =========================================================================

    @POST("heartbeat/")
    suspend fun sendHeartbeat(@Body request: HeartbeatRequest): Response<HeartbeatResponse>

    // =========================================================================
    // Player Config Endpoint
    // =========================================================================

    @GET("player-config/")
    suspend fun getPlayerConfig(): Response<PlayerConfigResponse>

    // =========================================================================
    // Proof of Play Endpoints
    // =========================================================================

    @POST("proof-of-play/")
    suspend fun sendProofOfPlay(@Body request: ProofOfPlayRequest): Response<ProofOfPlayResponse>

    /**
     * The caller passes the key in on each call. Under the usual meaning of this header, a resent
     * batch only counts as a duplicate if the retry reuses the same key, so a new key on each
     * retry would let the same plays be recorded twice.
     */
    @POST("proof-of-play/batch/")
    suspend fun sendProofOfPlayBatch(
        @Header("Idempotency-Key") idempotencyKey: String,
        @Body request: ProofOfPlayBatchRequest
    ): Response<ProofOfPlayBatchResponse>

    // =========================================================================
    // Health & Inventory Endpoints
    // =========================================================================

    @GET("devices/{device_id}/health-history/")
    suspend fun getHealthHistory(
        @Path("device_id") deviceId: String,
        @Query("limit") limit: Int? = null,
        @Query("offset") offset: Int? = null
    ): Response<HealthHistoryResponse>

    /**
     * The device_id path segment is a String; TokenRefresher stores prefs.deviceId from each
     * successful token response, which is where a caller can read a current value.
     */
    @POST("devices/{device_id}/inventory/")
    suspend fun reportInventory(
        @Path("device_id") deviceId: String,
        @Body request: InventoryRequest
    ): Response<InventoryResponse>

    // =========================================================================
    // Device Status Endpoint
    // =========================================================================

    @GET("devices/status/{mac_address}/")
    suspend fun getDeviceStatus(@Path("mac_address") macAddress: String): Response<DeviceStatusResponse>

    // =========================================================================
    // Pairing Refresh Endpoint
    // =========================================================================

    @POST("pairing/refresh/")
    suspend fun refreshPairing(@Body request: PairingRefreshRequest): Response<PairingRefreshResponse>

    // =========================================================================
    // SSP Credential Endpoints
    // =========================================================================

    @GET("screens/{screen_id}/ssp-config/")
    suspend fun getSspConfig(@Path("screen_id") screenId: Int): Response<SspConfigResponse>

    /**
     * Uses the same path as getSspConfig but with PATCH, which in HTTP means a partial update, and
     * the response is parsed into the same SspConfigResponse type, so the caller gets the server's
     * stored config back in the same form as a plain read.
     */
    @PATCH("screens/{screen_id}/ssp-config/")
    suspend fun updateSspConfig(
        @Path("screen_id") screenId: Int,
        @Body request: SspConfigUpdateRequest
    ): Response<SspConfigResponse>
}
