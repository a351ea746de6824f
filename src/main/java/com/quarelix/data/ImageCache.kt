package com.quarelix.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Async remote image loader backed by a two-tier cache: a shared in-process [LruCache] (decoded
 * [Bitmap]s) in front of an on-disk file cache (raw image bytes under the app cache dir).
 *
 * Never throws on a failed load: any fetch issue (no network, bad URL, decode failure) returns null so the
 * caller can show a placeholder. Network calls run on the IO dispatcher.
 *
 * Loads are concurrency-capped by a fixed [Semaphore].
 */
object ImageCache {
    private var diskDir: File? = null
    internal val cache = object : LruCache<String, Bitmap>(6 * 1024 * 1024) {
        // The limit is in bytes: each entry counts its bitmap's size.
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    /**
     * At most four loads run at once; a memory hit still waits for a permit.
     */
    private val gate = Semaphore(4)

    fun init(context: Context) {
        diskDir = File(context.cacheDir, "img").apply { mkdirs() }
    }

    // Disk cache file name is derived from the path's hash code.
    internal fun diskFile(path: String): File? {
        // Before init, no directory exists, so the disk tier is skipped.
        val d = diskDir ?: return null
        // Both halves encode the same hash: -1 gives "ffffffff-ffffffff". Paths with equal hashes
        // share one file.
        val name = Integer.toHexString(path.hashCode()) + "-" + path.hashCode().toUInt().toString(16)
        return File(d, name)
    }
    fun get(url: String): Bitmap? = cache[url]

    /** Synchronously decodes an inline `data:…base64` URL straight from memory — no network fetch. */
    fun decodeInline(dataUrl: String): Bitmap? {
        cache[dataUrl]?.let { return it }
        return runCatching {
            // Without a "base64," marker the whole string is decoded; bad input yields null.
            val bytes = android.util.Base64.decode(dataUrl.substringAfter("base64,"), android.util.Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.also { cache.put(dataUrl, it) }
        }.getOrNull()
    }

    /** Seeds the memory cache with an already decoded bitmap. */
    fun put(url: String, bmp: Bitmap) { cache.put(url, bmp) }

    suspend fun load(baseUrl: String, path: String): Bitmap? = gate.withPermit {
        withContext(Dispatchers.IO) {
            // Keyed by path, not by full URL, so one path under two base URLs shares an entry.
            cache[path]?.let { return@withContext it }   // memory
            // Disk hit = no network. Promote to memory so later lookups are free.
            runCatching { diskFile(path)?.takeIf { it.exists() }?.let { BitmapFactory.decodeFile(it.absolutePath)?.also { b -> cache.put(path, b) } } }
                .getOrNull()?.let { return@withContext it }
            var conn: java.net.HttpURLConnection? = null
            try {
                // Base "a/" with path "/b.png" gives "a/b.png".
                val full = if (path.startsWith("http")) path else baseUrl.trimEnd('/') + path
                conn = (URL(full).openConnection() as java.net.HttpURLConnection).apply {
                    connectTimeout = 8000; readTimeout = 15000
                }
                // Non-2xx returns null; finally still disconnects.
                if (conn.responseCode !in 200..299) return@withContext null
                // One read of the raw bytes, decoded once (from memory) and persisted to disk.
                val bytes = conn.inputStream.use { it.readBytes() }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.also {
                    cache.put(path, it)
                    // A failed disk write is ignored; the bitmap is still returned.
                    runCatching { diskFile(path)?.writeBytes(bytes) }
                }
            } catch (e: Throwable) { null } finally { conn?.disconnect() }
        }
    }
}
