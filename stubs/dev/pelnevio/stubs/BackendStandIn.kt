/*
 * Each request the MockWebServer gets is added to requests and then routed. A fault queued by
 * failNext for a matching path answers first. Pairing, status, token issue and announce paths
 * answer without a token. Token refresh needs a known token even if it has expired. Every other
 * path needs a bearer token that is in tokens and not yet expired. Pairing state passes from
 * refreshPairing (codes, pendingCodes) through claimPairing (screensByMac) to deviceStatus and
 * issueToken. claim reaches these handlers over HTTP, while pair calls them directly. An exception
 * while handling a request becomes a 500 reply carrying its text.
 */
package dev.pelnevio.stubs

import com.google.zxing.BarcodeFormat
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.google.zxing.qrcode.QRCodeWriter
import com.squareup.moshi.Moshi
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * Stand-in for the signage backend the player calls, which can't be had here: plain HTTP on
 * 127.0.0.1 (OkHttp's MockWebServer), serving only the endpoints the app's code calls, every
 * answer computed from the state below. Pairing codes per MAC address, with a QR image of the
 * pairing link (ZXing); a claimed code pairs the
 * device with a screen id and access code; tokens expire and are checked on every call; a run
 * sets the schedule and its creatives, and next-ad hands them out in turn with checksums of the
 * real bytes; heartbeats, inventories and plays are recorded; a removed screen gets 404 on its
 * heartbeat and "Re-pair required" on refresh.
 */
class BackendStandIn : AutoCloseable {
    class Creative(val id: Int, val name: String, val mimeType: String, val bytes: ByteArray, val durationS: Int,
                   val validFrom: String? = null, val validUntil: String? = null, val checksum: String? = null)
    class Screen(val id: Int, val deviceId: String, val mac: String, val accessCode: String) {
        @Volatile var removed = false
    }
    private class Token(val screen: Screen, val expiresAtMs: Long)

    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val server = MockWebServer()
    private val codes = ConcurrentHashMap<String, String>()          // pairing code -> MAC
    private val pendingCodes = ConcurrentHashMap<String, String>()   // MAC -> current code
    private val screensByMac = ConcurrentHashMap<String, Screen>()
    private val tokens = ConcurrentHashMap<String, Token>()
    private val pops = ConcurrentHashMap<String, Map<*, *>>()
    private val batchKeys = ConcurrentHashMap.newKeySet<String>()
    private val faults = ConcurrentHashMap<String, MutableList<Int>>()
    private var nextScreenId = 100
    private var rotation = 0

    /** Seconds a token lives. */
    @Volatile var tokenTtlSeconds = 3600L
    /** When true the device status carries a token; otherwise only the access code to exchange. */
    @Volatile var statusCarriesToken = false
    /** Wake/sleep hours handed to a device when it pairs. */
    @Volatile var operatingHours: Map<String, String>? = null
    @Volatile var scheduleVersion = 1
    @Volatile var backgroundAudio: String? = null
    @Volatile var creatives: List<Creative> = emptyList()
    /** How long a creative's bytes take to arrive after its headers. */
    @Volatile var creativeDelayMs = 0L
    /** Every slot's duration in the schedule, when set; else each creative's own. */
    @Volatile var slotDurationOverride: Int? = null

    val requests = CopyOnWriteArrayList<RecordedRequest>()
    val heartbeats = CopyOnWriteArrayList<Map<*, *>>()
    val inventories = CopyOnWriteArrayList<Map<*, *>>()
    val announces = CopyOnWriteArrayList<Map<*, *>>()
    val batches = CopyOnWriteArrayList<Map<*, *>>()

    val url: String get() = "http://127.0.0.1:${server.port}/"

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                return try { route(request) } catch (e: Exception) { reply(500, mapOf("detail" to e.toString())) }
            }
        }
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
    }

    /** The next call to a path containing [path] answers [code] instead, once per code given. */
    fun failNext(path: String, vararg code: Int) {
        faults.getOrPut(path) { CopyOnWriteArrayList() }.addAll(code.toList())
    }

    /** What the admin's phone does: claims the code shown on the screen. */
    fun claim(pairingCode: String): Map<*, *> {
        val body = """{"pairing_code":"$pairingCode"}"""
        val conn = java.net.URL(url + "pairing/claim/").openConnection() as java.net.HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(body.toByteArray()) }
        val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
        return json.fromJson(stream.bufferedReader().readText()) as Map<*, *>
    }

    fun screenFor(mac: String): Screen? = screensByMac[mac]

    /** Pairs [mac] as a claim would and hands out a token for it, as the status would. */
    fun pair(mac: String): Pair<Screen, String> {
        val code = json.fromJson(refreshPairing(mapOf("mac_address" to mac)).getBody()!!.readUtf8()) as Map<*, *>
        claimPairing(mapOf("pairing_code" to code["pairing_code"]))
        val screen = screensByMac.getValue(mac)
        return screen to newToken(screen)
    }

    /** The code on offer to the device [mac], as its screen shows it. */
    fun codeFor(mac: String): String? = pendingCodes[mac]

    fun removeScreen(screenId: Int) {
        screensByMac.values.first { it.id == screenId }.removed = true
    }

    fun creativeUrl(c: Creative) = url + "creatives/" + c.name

    private fun route(r: RecordedRequest): MockResponse {
        val path = r.requestUrl!!.encodedPath.removePrefix("/")
        faults.entries.firstOrNull { path.contains(it.key) && it.value.isNotEmpty() }?.let {
            return reply(it.value.removeAt(0), mapOf("detail" to "Injected failure"))
        }
        val parts = path.trimEnd('/').split('/')
        val body = r.body.clone().readUtf8().takeIf { it.isNotBlank() }?.let { json.fromJson(it) as Map<*, *> }
        return when {
            path.startsWith("creatives/") -> creatives.firstOrNull { it.name == parts[1] }
                ?.let { MockResponse().setBody(Buffer().write(it.bytes)).setHeader("Content-Type", it.mimeType)
                    .setBodyDelay(creativeDelayMs, java.util.concurrent.TimeUnit.MILLISECONDS) }
                ?: reply(404, mapOf("detail" to "Not found"))
            path == "pairing/refresh/" -> refreshPairing(body!!)
            path == "pairing/claim/" -> claimPairing(body!!)
            path.startsWith("devices/status/") -> deviceStatus(parts[2])
            path == "player/token/" -> issueToken(body!!)
            path == "devices/announce/" -> {
                announces += body!!
                reply(200, mapOf("status" to "announced", "announced_at" to now(), "screen_id" to screensByMac[body["mac_address"]]?.id))
            }
            else -> {
                val token = r.getHeader("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
                if (path == "player/token/refresh/") return refreshToken(token)
                if (token == null || token.expiresAtMs < System.currentTimeMillis()) {
                    return reply(401, mapOf("detail" to "Authentication credentials were not provided or expired."))
                }
                authenticated(r, path, parts, body, token.screen)
            }
        }
    }

    private fun authenticated(r: RecordedRequest, path: String, parts: List<String>, body: Map<*, *>?, screen: Screen): MockResponse = when {
        path == "player-config/" -> reply(200, mapOf("poll_interval_s" to 3, "cache_ttl_s" to 86400, "proof_of_play_batch_size" to 50))
        path.startsWith("screens/") && parts.last() == "fallback" -> reply(404, mapOf("detail" to "No fallback"))
        path.startsWith("devices/") && parts.last() == "schedule" ->
            if (parts[1] != screen.deviceId) reply(403, mapOf("detail" to "Not your device")) else reply(200, schedule(screen))
        path.startsWith("devices/") && parts.last() == "inventory" -> {
            inventories += body!!
            reply(200, mapOf("status" to "ok", "screen_id" to screen.id, "device_id" to screen.deviceId,
                "created" to (inventories.size == 1), "inventory_version" to body["inventory_version"], "updated_at" to now()))
        }
        path == "next-ad/" -> nextAd(r, screen)
        path == "heartbeat/" ->
            if (screen.removed) reply(404, mapOf("detail" to "Screen not found"))
            else { heartbeats += body!!; reply(200, mapOf("screen_id" to screen.id, "status" to "ok", "health_status" to body["health_status"], "server_time" to now())) }
        path == "proof-of-play/" -> {
            val id = body!!["request_id"] as String
            val previous = pops.putIfAbsent(id, body)
            when {
                previous == null -> reply(201, mapOf("request_id" to id, "created" to true))
                previous == body -> reply(200, mapOf("request_id" to id, "created" to false))
                else -> reply(409, mapOf("detail" to "request_id reused with other fields"))
            }
        }
        path == "proof-of-play/batch/" -> {
            val key = r.getHeader("Idempotency-Key")!!
            val impressions = body!!["impressions"] as List<*>
            if (!batchKeys.add(key)) {
                reply(200, mapOf("duplicate" to true, "idempotency_key" to key, "received" to impressions.size, "created" to 0))
            } else {
                batches += body
                val created = impressions.count { pops.putIfAbsent((it as Map<*, *>)["request_id"] as String, it) == null }
                reply(201, mapOf("duplicate" to false, "idempotency_key" to key, "received" to impressions.size, "created" to created))
            }
        }
        else -> reply(404, mapOf("detail" to "Unknown endpoint $path"))
    }

    private fun refreshPairing(body: Map<*, *>): MockResponse {
        val mac = body["mac_address"] as String
        val code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
        pendingCodes.put(mac, code)?.let(codes::remove)
        codes[code] = mac
        val qrUrl = url + "pair/$code"
        val qrPng = java.io.ByteArrayOutputStream().also {
            MatrixToImageWriter.writeToStream(QRCodeWriter().encode(qrUrl, BarcodeFormat.QR_CODE, 240, 240), "PNG", it)
        }.toByteArray()
        return reply(200, mapOf("pairing_code" to code, "expires_in_seconds" to 120, "qr_redirect_url" to qrUrl,
            "qr_code_data_uri" to "data:image/png;base64," + java.util.Base64.getEncoder().encodeToString(qrPng),
            "qr_payload" to code, "message" to "Scan to pair"))
    }

    private fun claimPairing(body: Map<*, *>): MockResponse {
        val mac = codes.remove(body["pairing_code"]) ?: return reply(404, mapOf("detail" to "Unknown pairing code"))
        pendingCodes.remove(mac)
        val screen = synchronized(this) {
            val id = nextScreenId++
            Screen(id, "device-$id", mac, UUID.randomUUID().toString().take(8)).also { screensByMac[mac] = it }
        }
        return reply(200, mapOf("status" to "PAIRED", "screen_id" to screen.id, "device_id" to screen.deviceId,
            "screen_status" to "paired", "message" to "Screen paired"))
    }

    private fun deviceStatus(mac: String): MockResponse {
        val screen = screensByMac[mac]?.takeIf { !it.removed }
            ?: return if (pendingCodes.containsKey(mac)) reply(200, mapOf("status" to "PENDING_PAIRING"))
            else reply(404, mapOf("detail" to "Unknown device"))
        return reply(200, mapOf("status" to "PAIRED", "screen_id" to screen.id, "device_id" to screen.deviceId,
            "access_code" to screen.accessCode, "operating_hours" to operatingHours, "screen_status" to "paired",
            "access_token" to if (statusCarriesToken) newToken(screen) else null))
    }

    private fun issueToken(body: Map<*, *>): MockResponse {
        val screen = screensByMac.values.firstOrNull {
            it.id == (body["screen_id"] as Number).toInt() && it.accessCode == body["access_code"] && !it.removed
        } ?: return reply(401, mapOf("detail" to "Invalid screen id or access code"))
        return tokenResponse(screen)
    }

    private fun refreshToken(token: Token?): MockResponse = when {
        token == null -> reply(401, mapOf("detail" to "Unknown token"))
        token.screen.removed -> reply(401, mapOf("detail" to "Re-pair required"))
        else -> tokenResponse(token.screen)
    }

    private fun tokenResponse(screen: Screen) = reply(200, mapOf("access_token" to newToken(screen), "token_type" to "Bearer",
        "expires_in" to tokenTtlSeconds, "screen_id" to screen.id, "device_id" to screen.deviceId))

    private fun newToken(screen: Screen): String =
        UUID.randomUUID().toString().also { tokens[it] = Token(screen, System.currentTimeMillis() + tokenTtlSeconds * 1000) }

    private fun schedule(screen: Screen): Map<String, Any?> = mapOf(
        "screen_id" to screen.id,
        "version" to scheduleVersion,
        "background_audio" to backgroundAudio,
        "slots" to creatives.map { c ->
            mapOf("assets" to listOf(mapOf("id" to c.id, "type" to c.mimeType.substringBefore('/'), "mime_type" to c.mimeType,
                "uri" to creativeUrl(c), "duration" to (slotDurationOverride ?: c.durationS), "file_size" to c.bytes.size,
                "checksum" to (c.checksum ?: sha256(c.bytes)), "valid_from" to c.validFrom, "valid_until" to c.validUntil)))
        },
    )

    private fun nextAd(r: RecordedRequest, screen: Screen): MockResponse {
        if (r.requestUrl!!.queryParameter("screen_id")?.toInt() != screen.id) return reply(400, mapOf("detail" to "screen_id mismatch"))
        val now = Instant.now()
        val list = creatives.filter { c ->
            c.validFrom?.let { now >= Instant.parse(it) } != false && c.validUntil?.let { now <= Instant.parse(it) } != false
        }.ifEmpty { return reply(404, mapOf("detail" to "Nothing scheduled")) }
        val slot = synchronized(this) { rotation++ % list.size }
        val c = list[slot]
        return reply(200, mapOf("request_id" to UUID.randomUUID().toString(), "creative_id" to c.id, "creative_url" to creativeUrl(c),
            "mime_type" to c.mimeType, "duration_s" to c.durationS, "slot_index" to slot, "source_type" to "DIRECT",
            "file_size" to c.bytes.size, "checksum" to (c.checksum ?: sha256(c.bytes)), "cache_ttl_s" to 3600,
            "loop_version" to scheduleVersion))
    }

    private fun reply(code: Int, body: Any) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(json.toJson(body))

    private fun now() = Instant.now().toString()

    override fun close() = server.shutdown()

    companion object {
        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
