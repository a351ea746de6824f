/*
 * Runs an in-app update flow as Compose-observable state: check() asks the API for the newest
 * version and moves state to Latest, Available, Ready or Failed, while download() runs a retry
 * loop in the given scope around doDownload. doDownload streams the package into one cache file
 * using HTTP Range resumption and publishes progress and speed. The paused and cancelled flags are
 * shared between the caller-facing methods and the IO loop, which polls them between reads and
 * leaves by throwing the private CancelledException. verifyApk decides both whether a cached file
 * can be reused at check time and whether a finished download is accepted, and install() works
 * only once state is Ready.
 */
package com.quarelix.ui.update

import android.content.Context
import android.content.Intent
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import com.quarelix.data.ApiException
import com.quarelix.data.AppVersion
import com.quarelix.data.CampusApi
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * 应用内更新状态机与下载管理器。
 *
 * State: Idle→Checking→(Latest | Available | Failed);
 *        Available→Downloading(可暂停/恢复/取消)→Ready→安装。
 *
 * 下载层：HTTP Range 断点续传、SHA-256 完整性校验、按次数线性退避重试(最多 10 次)；
 * 进度与速度可观察(每 400ms 刷新)。
 *
 * FileProvider authority 为 "${packageName}.fileprovider"。
 */
class UpdateCenter(
    private val api: CampusApi,
    private val context: Context,
    private val scope: CoroutineScope,
    val currentVersionCode: Int,
    val currentVersionName: String,
) {
    /**
     * Only this class writes it, both from the caller's thread and from the IO dispatcher inside
     * doDownload via publish.
     */
    var state by mutableStateOf<UpdateState>(UpdateState.Idle)
        private set
    /**
     * Computed over windows of at least 400 ms; nothing resets it when a download pauses or ends,
     * so it keeps its last value.
     */
    var speed by mutableLongStateOf(0L)   // bytes/s
        private set
    private var downloadJob: Job? = null
    /**
     * Atomic because callers set these flags while the download loop on an IO thread reads them.
     */
    private val paused = AtomicBoolean(false)
    private val cancelled = AtomicBoolean(false)

    /**
     * A single fixed path, so partial data from an earlier attempt is resumed, and the same file
     * is what check() may find already complete.
     */
    private val apkFile: File by lazy { File(context.cacheDir, "update.apk") }

    var callbacks: UpdateCallbacks? = null

    /** 检查更新；[showChecking] 为 false 可静默检测（用户不可见）。 */
    fun check(showChecking: Boolean = true, result: ((Boolean) -> Unit)? = null) {
        // Ready, Available, Latest, Failed and Idle all allow a fresh check.
        if (state is UpdateState.Checking || state is UpdateState.Downloading) return
        // A silent check leaves the visible state untouched until the result arrives.
        if (showChecking) state = UpdateState.Checking
        callbacks?.onCheckStart()
        scope.launch {
            try {
                // null 表示服务器尚未发布任何版本（视为已是最新），只有真正超时才报"检查超时"
                val v = try {
                    // The timeout is rethrown as an ApiException so the outer catch reports the
                    // timeout message instead of the coroutine's own text.
                    withTimeout(15_000) { api.checkVersion() }
                } catch (e: TimeoutCancellationException) {
                    throw ApiException("TIMEOUT", "检查超时，请检查网络后重试")
                }
                callbacks?.onCheckResult(v, null)
                // Example: currentVersionCode 41 and server 42 gives true; 41 and 41 goes to
                // Latest; a null version is also Latest.
                val hasUpdate = v != null && v.versionCode > currentVersionCode
                if (v != null && hasUpdate) {
                    // 已存在且完整(含 SHA 校验)的新包 → 直接进入可安装状态，不重复下载
                    if (apkFile.exists() && verifyApk(v)) {
                        state = UpdateState.Ready(v, apkFile.absolutePath, apkFile.length())
                        callbacks?.onDownloadCompleted(apkFile.absolutePath)
                    } else {
                        // Example: current 30 with minSupported 35 makes the update forced even
                        // when the server's force flag is false.
                        val forceEffective = v.force ||
                            currentVersionCode < v.minSupported
                        state = UpdateState.Available(v, forceEffective)
                    }
                    // Fires on both the Ready and the Available branch.
                    haptic()
                } else {
                    state = UpdateState.Latest(v)
                }
                result?.invoke(hasUpdate)
            } catch (e: Exception) {
                callbacks?.onCheckResult(null, e)
                // Example: code "HTTP_503" gives the busy text and "NETWORK" the connection text;
                // every failure is marked retryable.
                val msg = when {
                    e is ApiException && e.code.startsWith("HTTP_5") -> "服务器繁忙，请稍后重试"
                    e is ApiException && e.code == "NETWORK" -> "网络连接失败，请检查网络"
                    else -> e.message ?: "检查更新失败"
                }
                state = UpdateState.Failed(msg, retryable = true)
                result?.invoke(false)
            }
        }
    }

    /** 开始/恢复下载（自动断点续传；完成后 SHA-256 校验，失败按次数线性退避重试最多 10 次）。 */
    fun download(version: AppVersion) {
        // A running unpaused job makes this a no-op; after pause() the call goes on, clears both
        // flags and launches a new job.
        if (downloadJob?.isActive == true && paused.get().not()) return
        paused.set(false); cancelled.set(false)
        val startedDownloaded = if (apkFile.exists()) apkFile.length() else 0L
        // Initial progress comes from any partial file: 3,000,000 of 12,000,000 bytes shows 0.25,
        // and an unknown size (0) shows 0.
        state = UpdateState.Downloading(version, if (version.size > 0) (startedDownloaded.toFloat() / version.size).coerceIn(0f, 1f) else 0f, startedDownloaded, version.size, 0, false)
        callbacks?.onDownloadStart(version)
        downloadJob = scope.launch {
            var attempt = 0
            // Each pass is one attempt; cancel() stops the loop before the next one.
            while (attempt < 10 && !cancelled.get()) {
                attempt++
                try {
                    doDownload(version)
                    if (cancelled.get()) return@launch
                    if (verifyApk(version)) {
                        val downloaded = apkFile.length()
                        state = UpdateState.Ready(version, apkFile.absolutePath, downloaded)
                        callbacks?.onDownloadCompleted(apkFile.absolutePath)
                        successHaptic()
                        return@launch
                    }
                    // 校验失败：删文件重下（计为一次重试）
                    apkFile.delete()
                    // Verification failures retry at once with no delay and give up on the fourth
                    // attempt, well before the ten allowed for other errors.
                    if (attempt >= 4) {
                        state = UpdateState.Failed("安装包校验失败，请重试", retryable = true, version = version)
                        return@launch
                    }
                } catch (e: CancelledException) {
                    // 暂停或取消：结束本次下载任务
                    return@launch
                } catch (e: Exception) {
                    if (cancelled.get()) return@launch
                    if (attempt >= 10) {
                        state = UpdateState.Failed(e.message ?: "下载失败", retryable = true, version = version)
                        return@launch
                    }
                    // Linear backoff: 700 ms after attempt 1, 1400 ms after attempt 2, up to 6300
                    // ms after attempt 9; the tenth error ends in Failed.
                    delay(700L * attempt)
                }
            }
        }
    }

    private fun verifyApk(version: AppVersion): Boolean {
        // Files under 1024 bytes fail, and so does any length mismatch when the expected size is
        // known.
        if (!apkFile.exists() || apkFile.length() < 1024) return false
        if (version.size > 0 && apkFile.length() != version.size) return false
        // 文件头须为 ZIP 魔数 "PK"
        runCatching {
            val head = ByteArray(2)
            FileInputStream(apkFile).use { it.read(head) }
            // This return leaves verifyApk itself; if fewer than two bytes are read the
            // zero-filled buffer fails the check, and any read error becomes false.
            if (!(head[0].toInt() == 0x50 && head[1].toInt() == 0x4B)) return false
        }.getOrElse { return false }
        // 仅当提供了 SHA-256 时才做完整性校验
        val expected = version.sha256.trim().lowercase()
        if (expected.isNotEmpty()) {
            val actual = sha256(apkFile)
            return actual.equals(expected, ignoreCase = true)
        }
        return true
    }

    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { fis ->
            val buf = ByteArray(1 shl 16); var n: Int
            // Reads 64 KiB at a time until read reports no more data.
            while (fis.read(buf).also { n = it } > 0) md.update(buf, 0, n)
        }
        // Lowercase hex, two characters per byte, 64 characters in total, matching the lowercased
        // expected value.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private suspend fun doDownload(version: AppVersion) {
        withContext(Dispatchers.IO) {
            // A relative path is appended to the base with its trailing slashes trimmed, and no
            // slash is inserted between them.
            val url = URL(
                if (version.url.startsWith("http")) version.url
                else api.baseUrlValue().trimEnd('/') + version.url
            )
            var lastBytes = 0L
            var lastTick = System.currentTimeMillis()
            var totalForProgress = 0L
            // Each pass opens a new connection that resumes from the current file length, until
            // the file is complete or an exception escapes.
            while (true) {
                if (paused.get() || cancelled.get()) throw CancelledException()
                val offset = if (apkFile.exists()) apkFile.length() else 0L
                val conn = (url.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000
                    readTimeout = 45_000
                    if (offset > 0) setRequestProperty("Range", "bytes=$offset-")
                }
                try {
                    val code = conn.responseCode
                    // Non-2xx codes become an IOException, which download() handles with backoff.
                    if (code !in 200..299) throw IOException("服务器返回 $code")
                    val total = conn.contentLengthLong
                    if (code == 200) {
                        // 返回完整内容：丢弃残留分块，从头写入
                        if (offset > 0 && apkFile.exists()) apkFile.delete()
                        totalForProgress = if (total > 0) total else 0L
                    } else {
                        // On 206, Content-Length is only the remaining part: offset 4,000,000 plus
                        // 8,000,000 remaining gives 12,000,000; an unknown length keeps the
                        // previous total.
                        totalForProgress = if (total > 0) offset + total else totalForProgress
                    }
                    // Only a 206 continues at the end of the file; any other 2xx writes from
                    // position 0.
                    var downloaded = if (code == 206) apkFile.length() else 0L
                    // The speed counts only bytes read on this connection.
                    lastBytes = downloaded
                    conn.inputStream.use { input ->
                        RandomAccessFile(apkFile, "rw").use { raf ->
                            raf.seek(downloaded)
                            val buf = ByteArray(1 shl 16); var n: Int
                            while (true) {
                                // Flags are checked before every chunk, so a pause or cancel takes
                                // effect within one read.
                                if (paused.get()) throw CancelledException()
                                if (cancelled.get()) throw CancelledException()
                                n = input.read(buf)
                                if (n <= 0) break
                                raf.write(buf, 0, n)
                                downloaded += n
                                val now = System.currentTimeMillis()
                                // Example: 320,000 new bytes over 400 ms gives 320,000 × 1000 /
                                // 400 = 800,000 bytes/s.
                                if (now - lastTick >= 400) {
                                    val recent = downloaded - lastBytes
                                    speed = if (recent > 0) recent * 1000 / (now - lastTick) else 0L
                                    lastTick = now; lastBytes = downloaded
                                    publish(version, downloaded, totalForProgress)
                                }
                            }
                        }
                    }
                    // forceFull shows 1.0 in state once a total is known, but the callback below
                    // still receives the computed fraction.
                    publish(version, downloaded, totalForProgress, forceFull = true)
                    // 已收满，或总长未知但已有数据即结束；否则仍有残缺，继续续传
                    if (totalForProgress > 0 && downloaded >= totalForProgress) return@withContext
                    // If the total is unknown and nothing arrived, the loop reconnects instead of
                    // returning.
                    if (totalForProgress == 0L && downloaded > 0) return@withContext
                } finally {
                    // Runs on every path, including CancelledException and IO errors.
                    conn.disconnect()
                }
            }
        }
    }

    private fun publish(version: AppVersion, downloaded: Long, total: Long, forceFull: Boolean = false) {
        // Clamped to 0..1 so a server sending more than announced cannot push progress past 1.
        val fraction = if (total > 0) (downloaded.toFloat() / total).coerceIn(0f, 1f) else 0f
        state = UpdateState.Downloading(
            version, if (forceFull && total > 0) 1f else fraction,
            downloaded, total, speed, paused.get()
        )
        callbacks?.onDownloadProgress(fraction, downloaded, total, speed)
    }

    fun pause() {
        // The running loop sees the flag at its next chunk and ends the job; the partial file
        // stays on disk for resume().
        if (state !is UpdateState.Downloading) return
        paused.set(true)
        // The paused flag shows at once, before the IO loop has stopped.
        state = (state as UpdateState.Downloading).copy(paused = true)
        callbacks?.onDownloadPaused()
    }

    fun resume() {
        // Relies on pause() leaving state as Downloading; download() resumes from the partial
        // file's length.
        val st = state as? UpdateState.Downloading ?: return
        paused.set(false)
        download(st.version)
    }

    fun cancel() {
        // The flag is set before the job is cancelled so the loops exit, and deleting the file
        // makes the next download start from byte 0.
        cancelled.set(true)
        paused.set(false)
        downloadJob?.cancel()
        apkFile.delete()
        state = UpdateState.Idle
        callbacks?.onDownloadCancelled()
    }

    /** 下载完成后调起系统安装器。 */
    fun install(): Boolean {
        // Any other state returns false without doing anything.
        val ready = state as? UpdateState.Ready ?: return false
        return runCatching {
            val file = File(ready.path)
            // Any exception here or in startActivity is turned into a false result.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // NEW_TASK is set because the context may not be an Activity; the read grant lets
                // the installer open the content URI.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)
            callbacks?.onInstallLaunched()
            true
        }.getOrDefault(false)
    }

    /** 关闭错误/可选提示，回到 Idle。 */
    fun reset() { if (state !is UpdateState.Downloading) state = UpdateState.Idle }

    /**
     * A short pulse for an update found, a longer one for a completed download.
     */
    private fun haptic() { vibrate(12) }
    private fun successHaptic() { vibrate(28) }
    private fun vibrate(ms: Long) {
        runCatching {
            // This return leaves vibrate, and any exception is swallowed by runCatching.
            val v = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
            if (!v.hasVibrator()) return
            v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }

    /**
     * Thrown only by doDownload; download() must catch it before the general Exception clause so
     * that a pause or cancel ends the job without a Failed state.
     */
    private class CancelledException : Exception("cancelled")
}
