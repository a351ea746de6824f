// Backend stand-in for tests and local runs, not the real server.
package com.quarelix.stub

import com.quarelix.data.ApiException
import java.util.Base64
import java.util.UUID

/** uploadImage(dataUrl): "data:image/webp;base64,..." -> "/uploads/<random>.webp". */
fun uploadHandlers(st: StandInState): Map<String, Handler> = mapOf(
    "uploadImage" to { _, b ->
        val m = Regex("^data:(image/([a-z0-9.+-]+));base64,(.+)$", RegexOption.DOT_MATCHES_ALL)
            .find(b.getString("dataUrl")) ?: throw ApiException("IMAGE_INVALID", "图片格式不正确")
        val (mime, sub, data) = m.destructured
        val bytes = try { Base64.getMimeDecoder().decode(data) } catch (_: IllegalArgumentException) {
            throw ApiException("IMAGE_INVALID", "图片格式不正确")
        }
        val name = "${UUID.randomUUID()}.${if (sub == "jpeg") "jpg" else sub}"
        st.uploads[name] = mime to bytes
        "/uploads/$name"
    },
)
