package dev.pelnevio.player.feature.downloader

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import dev.pelnevio.player.core.data.db.DownloadedAssetDao
import dev.pelnevio.player.core.data.db.entity.DownloadedAssetEntity
import dev.pelnevio.player.core.data.prefs.SecurePrefs
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber

/**
 * Manages local asset cache under [Context.getFilesDir]/downloads/.
 * Assets survive app restarts and are GC'd when unreferenced.
 */
@Singleton
class DownloadRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val assetDao: DownloadedAssetDao,
    private val prefs: SecurePrefs,
    @Named("download") private val httpClient: OkHttpClient,
) {
    /**
     * The directory is recreated on every access, so removing it between calls does not break
     * later writes.
     */
    private val downloadsDir: File
        get() = File(context.filesDir, "downloads").also(File::mkdirs)

    // Per-asset mutex map to prevent TOCTOU on concurrent downloads
    private val downloadMutexes = ConcurrentHashMap<String, AssetLock>()

    /** An asset's Mutex and how many calls hold or await it. */
    private class AssetLock(val mutex: Mutex = Mutex(), var users: Int = 0)

    /**
     * Downloads [url] to local storage and records it in the DB.
     * Returns the local path on success.
     * Uses per-asset Mutex to prevent concurrent downloads of the same asset.
     */
    suspend fun downloadAsset(
        url: String,
        id: String,
        expectedHash: String? = null,
        cacheTtlSec: Int? = null,
    ): String {
        // The same id always shares one Mutex, while different ids download in parallel. compute
        // runs atomically per id, so the count includes every caller that is about to lock.
        val lock = downloadMutexes.compute(id) { _, held -> (held ?: AssetLock()).apply { users++ } }!!
        try {
            return lock.mutex.withLock {
                // Check if already downloaded inside the lock (avoids TOCTOU)
                val existing = assetDao.getLocalPath(id)
                // If the row exists but the file is gone, the asset is downloaded again and
                // insertOrReplace overwrites the row.
                if (existing != null && File(existing).exists()) {
                    assetDao.updateLastAccessed(id, System.currentTimeMillis())
                    return@withLock existing
                }

                // For example, ".../clip.mp4?sig=1" gives "mp4", and a last path segment without a
                // dot gives "". The result is capped at 5 characters.
                val extension = url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "").take(5)
                val tmpFile = fileInDownloads("$id.tmp.$extension")
                val finalFile = fileInDownloads("$id.$extension")

                try {
                    val request = Request.Builder().url(url).build()
                    val response = httpClient.newCall(request).execute()
                    if (!response.isSuccessful) {
                        response.close()
                        throw Exception("Download failed: ${response.code}")
                    }

                    val body = response.body
                    if (body == null) {
                        tmpFile.delete()
                        throw Exception("Download failed: empty response body for $id")
                    }

                    body.byteStream().use { input ->
                        tmpFile.outputStream().use { output -> input.copyTo(output) }
                    }

                    // Verify hash if provided
                    val actualHash = tmpFile.sha256()
                    // A null expectedHash skips the check, but the computed hash is still stored.
                    // The comparison is exact, so the expected value must be lowercase hex.
                    if (expectedHash != null && expectedHash != actualHash) {
                        tmpFile.delete()
                        throw Exception("Hash mismatch: expected=$expectedHash actual=$actualHash")
                    }

                    finalFile.delete() // in case a stale file exists
                    tmpFile.renameTo(finalFile)

                    assetDao.insertOrReplace(
                        DownloadedAssetEntity(
                            id = id,
                            url = url,
                            localPath = finalFile.absolutePath,
                            size = finalFile.length(),
                            hash = actualHash,
                            lastAccessed = System.currentTimeMillis(),
                            downloadedAtMs = System.currentTimeMillis(),
                            referenced = 1,
                            cacheTtlSec = cacheTtlSec,
                        )
                    )
                    Timber.i("Downloaded asset $id (${finalFile.length()} bytes)")
                } catch (e: Exception) {
                    // This handles HTTP, IO and hash failures alike. The rethrow passes the
                    // original exception to the caller.
                    tmpFile.delete() // clean up on any failure
                    Timber.e(e, "Download failed for asset $id")
                    throw e
                }
                finalFile.absolutePath
            }
        } finally {
            // The entry is dropped once no call holds or awaits the lock, so the map does not keep
            // one Mutex for every id ever downloaded.
            downloadMutexes.computeIfPresent(id) { _, held -> held.takeIf { --it.users > 0 } }
        }
    }

    /** Returns [name] under [downloadsDir], rejecting names that resolve outside it. */
    private fun fileInDownloads(name: String): File {
        val dir = downloadsDir
        val file = File(dir, name)
        // The trailing separator stops a sibling directory such as "downloads2" from passing the
        // prefix check.
        val basePath = dir.canonicalPath + File.separator
        // canonicalPath resolves ".." and symlinks, so an id like "../x" is rejected here.
        if (!file.canonicalPath.startsWith(basePath)) {
            throw IllegalArgumentException("Invalid asset file name: $name")
        }
        return file
    }

    /** Hex-encoded SHA-256 of the file contents. */
    private fun File.sha256(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(this).use { stream ->
            val buffer = ByteArray(8192)
            var read: Int
            while (stream.read(buffer).also { read = it } != -1) {
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, so 32 bytes give 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Runs GC: delete unreferenced blobs and enforce storage limits.
     */
    suspend fun garbageCollect() {
        // 1. Delete unreferenced assets
        val unreferenced = assetDao.getUnreferenced()
        unreferenced.forEach { asset ->
            File(asset.localPath).delete()
            assetDao.deleteById(asset.id)
            Timber.d("GC: deleted unreferenced asset ${asset.id}")
        }

        // 2. Enforce cache size limit
        val limitBytes = (prefs.cacheLimitMb.toLong()) * 1024 * 1024
        val currentSize = assetDao.getTotalSize() ?: 0L

        if (currentSize > limitBytes) {
            val lru = assetDao.getAllLru()
            var freed = 0L
            // currentSize is read once, so progress is tracked through the recorded sizes summed
            // in freed, not by re-measuring.
            lru.forEach { asset ->
                if (currentSize - freed > limitBytes) {
                    File(asset.localPath).delete()
                    assetDao.deleteById(asset.id)
                    freed += asset.size
                    Timber.d("GC: evicted LRU asset ${asset.id} (${asset.size} bytes)")
                }
            }
        }

        // 3. Emergency: delete from LRU if filesystem has < 1 GB free
        val freeSpace = context.filesDir.usableSpace
        // The threshold is 1,073,741,824 bytes. Free space is re-read for each asset, so eviction
        // stops as soon as it is regained. Otherwise every asset is removed.
        if (freeSpace < 1L * 1024 * 1024 * 1024) {
            Timber.w("Low storage: ${freeSpace / 1024 / 1024} MB free")
            val lru = assetDao.getAllLru()
            lru.forEach { asset ->
                if (context.filesDir.usableSpace < 1L * 1024 * 1024 * 1024) {
                    File(asset.localPath).delete()
                    assetDao.deleteById(asset.id)
                    Timber.w("GC: emergency eviction of ${asset.id}")
                }
            }
        }
    }

    suspend fun markAllUnreferenced() {
        assetDao.markAllUnreferenced()
    }

    suspend fun markReferenced(id: String) {
        assetDao.markReferenced(id)
    }

    suspend fun getLocalPath(id: String): String? {
        val path = assetDao.getLocalPath(id) ?: return null
        return validateCachedPath(id, path)
    }

    /**
     * Looks up a cached asset by [id], falling back to a lookup by [url].
     */
    suspend fun resolveLocalPath(id: String, url: String? = null): String? {
        getLocalPath(id)?.let { return it }
        if (url.isNullOrBlank()) return null
        val entity = assetDao.getByUrl(url) ?: return null
        // The fallback validates under the found row's own id, so a stale match is removed under
        // that id.
        return validateCachedPath(entity.id, entity.localPath)
    }

    /**
     * Returns [path] if the file still exists and its cache TTL has not expired;
     * otherwise removes the stale record (and file) and returns null.
     */
    private suspend fun validateCachedPath(id: String, path: String): String? {
        if (!File(path).exists()) {
            assetDao.deleteById(id)
            return null
        }
        // A missing row or a null TTL means the asset never expires.
        val entity = assetDao.getById(id) ?: return path
        val ttl = entity.cacheTtlSec ?: return path
        // Integer division truncates. At 90,900 ms old the age is 90, and with a TTL of 90 the
        // asset is still served.
        val cacheAgeSeconds = (System.currentTimeMillis() - entity.downloadedAtMs) / 1000
        if (cacheAgeSeconds <= ttl) {
            assetDao.updateLastAccessed(id, System.currentTimeMillis())
            return path
        }
        Timber.d("Asset $id cache expired (age=${cacheAgeSeconds}s > ttl=${ttl}s), removing")
        File(path).delete()
        assetDao.deleteById(id)
        return null
    }

    suspend fun getAll() = assetDao.getAll()

    suspend fun getCount() = assetDao.getCount()

    suspend fun getTotalSize() = assetDao.getTotalSize() ?: 0L

    /**
     * Deletes ALL downloaded media (files + DB records).
     */
    suspend fun deleteAll() {
        val all = assetDao.getAll()
        // File deletion results are ignored, and all rows are removed regardless.
        all.forEach { asset ->
            File(asset.localPath).delete()
        }
        assetDao.deleteAll()
    }
}
