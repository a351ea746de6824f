// Backend stand-in for tests and local runs, not the real server.
package com.quarelix.stub

import com.quarelix.data.ApiException
import com.quarelix.data.JsonMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.lang.reflect.InvocationTargetException
import java.net.InetSocketAddress
import org.json.JSONObject

/**
 * A small HTTP server on 127.0.0.1 answering HttpApi's paths: POST /api/<method> (handler registry
 * first, else the caller's DemoApi), GET /api/health, /uploads/<name>, /release/<name>.
 * Requests are handled one at a time on the server's own thread.
 */
class StandInServer(private val server: HttpServer, private val st: StandInState, private val releaseDelayMs: Long = 0) {
    val port: Int get() = server.address.port
    /** The Range headers of the release downloads, in order. */
    val releaseRanges: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    private val handlers = handlerRegistry(st)

    init { server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } } }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val get = ex.requestMethod == "GET"
        when {
            get && path == "/api/health" -> json(ex, 200, JSONObject().put("data", JSONObject().put("ok", true)))
            get && path.startsWith("/uploads/") -> st.uploads[path.removePrefix("/uploads/")]
                ?.let { (mime, data) -> bytes(ex, 200, mime, data) } ?: failure(ex, 404, "NOT_FOUND", "图片不存在")
            get && path.startsWith("/release/") -> release(ex, path.removePrefix("/release/"))
            path.startsWith("/api/admin/") -> consoleRequest(ex, handlers.getValue(CONSOLE))
            path.startsWith("/api/") -> api(ex, path.removePrefix("/api/"))
            else -> failure(ex, 404, "NOT_FOUND", "接口不存在")
        }
    }

    private fun api(ex: HttpExchange, name: String) {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val session = token?.let { st.tokens[it] }
        if (session == null && name !in PUBLIC_CALLS) return failure(ex, 401, "HTTP_401", "登录已过期")
        if (ex.requestMethod != "POST" || (name !in handlers && name !in DEMO_CALLS)) {
            return failure(ex, 404, "NOT_FOUND", "接口不存在")
        }
        try {
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            if (session != null && name !in PUBLIC_CALLS) refuseBanned(st, session)
            val h = handlers[name]
            val result = if (h != null) h(session, body) else callDemo(session?.api ?: st.guest, name, body)
            recordAudit(st, name, body)
            json(ex, 200, JSONObject().put("data", JsonMapper.encode(result)))
        } catch (t: Throwable) {
            when (val e = if (t is InvocationTargetException) t.targetException else t) {
                is ApiException -> failure(ex, 400, e.code, e.message.orEmpty())
                is NoSuchElementException -> failure(ex, 404, "NOT_FOUND", "内容不存在")
                is IllegalArgumentException, is org.json.JSONException -> failure(ex, 400, "BAD_REQUEST", "参数有误")
                else -> failure(ex, 500, "INTERNAL", e.toString())
            }
        }
    }

    /** The release file, honouring "Range: bytes=N-" (206) for resumed downloads; [releaseDelayMs] after each 64 KB. */
    private fun release(ex: HttpExchange, name: String) {
        val f = st.releaseFile?.takeIf { it.name == name } ?: return failure(ex, 404, "NOT_FOUND", "文件不存在")
        val size = f.length()
        val range = ex.requestHeaders.getFirst("Range")
        range?.let { releaseRanges += it }
        val from = Regex("^bytes=(\\d+)-$").find(range.orEmpty())?.groupValues?.get(1)?.toLong()
        if (from != null && from >= size) {
            ex.responseHeaders.add("Content-Range", "bytes */$size")
            ex.sendResponseHeaders(416, -1)
            return
        }
        val start = from ?: 0L
        if (from != null) ex.responseHeaders.add("Content-Range", "bytes $start-${size - 1}/$size")
        ex.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        ex.sendResponseHeaders(if (from != null) 206 else 200, size - start)
        RandomAccessFile(f, "r").use { raf ->
            raf.seek(start)
            val buf = ByteArray(1 shl 16)
            while (true) {
                val n = raf.read(buf); if (n <= 0) break
                ex.responseBody.write(buf, 0, n)
                if (releaseDelayMs > 0) { ex.responseBody.flush(); Thread.sleep(releaseDelayMs) }
            }
        }
    }

    private fun failure(ex: HttpExchange, status: Int, code: String, message: String) =
        json(ex, status, JSONObject().put("error", JSONObject().put("code", code).put("message", message)))

    private fun json(ex: HttpExchange, status: Int, o: JSONObject) =
        bytes(ex, status, "application/json; charset=utf-8", o.toString().toByteArray(Charsets.UTF_8))

    private fun bytes(ex: HttpExchange, status: Int, type: String, b: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (b.isEmpty()) -1 else b.size.toLong())
        ex.responseBody.write(b)
    }
}

/**
 * Starts the stand-in on 127.0.0.1:[port] (0 = any free port); [releaseFile] is offered by checkVersion,
 * with [releaseSha256] instead of its own checksum when given, as a forced update with [releaseForce],
 * and served slowly with [releaseDelayMs].
 */
fun start(
    port: Int, releaseFile: File? = null, versionCode: Int = 2, versionName: String = "$versionCode.0",
    releaseSha256: String? = null, releaseDelayMs: Long = 0, releaseForce: Boolean = false,
): StandInServer {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    return StandInServer(server, StandInState(releaseFile, versionCode, versionName, releaseSha256, releaseForce), releaseDelayMs)
        .also { server.start() }
}

/** Arguments: port [release file [version code [force]]]; `force` offers the release as a forced update. */
fun main(args: Array<String>) {
    val s = start(args.getOrNull(0)?.toInt() ?: 8080, args.getOrNull(1)?.let(::File), args.getOrNull(2)?.toInt() ?: 2,
        releaseForce = args.getOrNull(3) == "force")
    println("Backend stand-in on http://127.0.0.1:${s.port} (Ctrl+C to stop)")
    println("Admin console bootstrap account: $BOOT_USER / $BOOT_PASSWORD, login key $BOOT_KEY")
    Thread.currentThread().join()
}
