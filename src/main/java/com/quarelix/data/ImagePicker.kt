/*
 * Turns picked image bytes into a base64 data URL, shrinking the image so its longer side fits
 * maxSide and compressing it as WebP, or JPEG when WebP compression reports failure.
 */
package com.quarelix.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Base64
import java.io.ByteArrayOutputStream

object ImagePicker {
    /** Decodes picked image bytes, downscales, and re-encodes to a WebP (or JPEG fallback) data URL. */
    fun toDataUrl(bytes: ByteArray, maxSide: Int = 1024, quality: Int = 85): String? {
        // Bytes that don't decode as an image yield null instead of a URL.
        val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        val w = src.width; val h = src.height
        // For 4000x3000 with maxSide 1024, scale is 0.256, giving 1024x768; smaller images keep
        // scale 1.
        val scale = minOf(1f, maxSide.toFloat() / maxOf(w, h))
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(src, (w * scale).toInt().coerceAtLeast(1), (h * scale).toInt().coerceAtLeast(1), true)
        } else src
        val out = ByteArrayOutputStream()
        // WEBP_LOSSY exists only from API 30, so older levels use the deprecated WEBP constant.
        val format = if (Build.VERSION.SDK_INT >= 30) Bitmap.CompressFormat.WEBP_LOSSY else @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP
        val ok = scaled.compress(format, quality, out)
        if (!ok) scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
        val mime = if (ok) "image/webp" else "image/jpeg"
        return "data:$mime;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
