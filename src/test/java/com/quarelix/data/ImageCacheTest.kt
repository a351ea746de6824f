/*
 * Robolectric tests of ImageCache in native graphics mode. One test uploads a PNG to StandInServer
 * and loads it through the cache; the other fills the memory cache past its byte limit.
 */
package com.quarelix.data

import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import com.quarelix.stub.start
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.util.Base64

/** Images come from the server address: an uploaded picture loads through ImageCache, then from memory. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageCacheTest {
    @Test fun uploadedImageLoadsFromServerThenFromCache() = runBlocking {
        val server = start(0)
        val base = "http://127.0.0.1:${server.port}"
        val guest = HttpApi(base, null)
        val api = HttpApi(base, guest.login("13900000009", guest.sendCode("13900000009")!!).token)
        // A 12 × 8 PNG is sent as a data URL; the upload returns its path on the server.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val path = api.uploadImage("data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()))
        ImageCache.init(ApplicationProvider.getApplicationContext())
        val first = ImageCache.load(api.baseUrlValue(), path)!!
        assertEquals(12, first.width)
        server.stop()
        // The server is down, so getting the same Bitmap instance back shows it came from memory.
        assertSame(first, ImageCache.load(base, path))
    }

    @Test fun memoryCacheEvictsByBytes() {
        ImageCache.put("a", Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888))
        ImageCache.put("b", Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888))
        // Each 1000 × 1000 ARGB_8888 bitmap takes 4,000,000 bytes; adding the second evicts the
        // first.
        assertNull(ImageCache.get("a"))
    }
}
