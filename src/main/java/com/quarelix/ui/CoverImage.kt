/*
 * Renders a cover by trying three sources in order: a decoded inline data URL, plain text for
 * covers that are neither /uploads/ paths nor start with http, or a bitmap fetched through
 * ImageCache. Both image branches share one loaded flag that drives a 280 ms alpha tween.
 */
package com.quarelix.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.sp
import com.quarelix.AppViewModel
import com.quarelix.data.ImageCache
import com.quarelix.ui.theme.CG

/** Shows a cover: an inline data URL, an /uploads/ or http cover loaded through ImageCache with a fade-in,
 *  or otherwise the cover text itself (e.g. an emoji). The placeholder shows while loading or when loading fails. */
@Composable
fun CoverImage(cover: String, vm: AppViewModel, modifier: Modifier = Modifier, placeholder: String = "🛍️", size: Int = 28, dataUrl: String = "") {
    // Keyed on cover and dataUrl, so a new source resets the flag and its image fades in again
    // from transparent.
    val loaded = remember(cover, dataUrl) { mutableStateOf(false) }
    val alpha by androidx.compose.animation.core.animateFloatAsState(
        targetValue = if (loaded.value) 1f else 0f,
        animationSpec = androidx.compose.animation.core.tween(280),
        label = "coverAlpha"
    )
    if (dataUrl.startsWith("data:image")) {
        // Decoded once per dataUrl rather than on every recomposition; a null result falls through
        // to the cover branches below.
        val inlineBmp = remember(dataUrl) { ImageCache.decodeInline(dataUrl) }
        if (inlineBmp != null) {
            Box(modifier.background(CG.placeholder), contentAlignment = Alignment.Center) {
                // Set from an effect, so the first frame draws at alpha 0 and the tween has a
                // start to animate from.
                LaunchedEffect(Unit) { loaded.value = true }
                Image(inlineBmp.asImageBitmap(), null, Modifier.fillMaxSize().alpha(alpha), contentScale = ContentScale.Crop)
            }
            return
        }
    }
    // Emoji cover (or no server cover): render the text without the image loader.
    if (cover.startsWith("/uploads/").not() && cover.startsWith("http").not()) {
        Box(modifier.background(Brush.linearGradient(listOf(CG.surfaceSoft, CG.surface))), contentAlignment = Alignment.Center) {
            val t = if (cover.isBlank()) placeholder else cover
            // Capped at 64 sp, so a size of 100 renders at 64.
            Text(t, fontSize = kotlin.math.min(size, 64).sp)
        }
        return
    }
    // Seeded synchronously from the cache, so a cached cover draws on its first frame with no
    // load.
    var bmp by remember(cover) { mutableStateOf<Bitmap?>(ImageCache.get(cover)) }
    // Fetches only on a cache miss; a null result leaves the placeholder text showing.
    LaunchedEffect(cover) { if (bmp == null) bmp = ImageCache.load(vm.api.baseUrlValue(), cover) }
    Box(modifier.background(CG.placeholder), contentAlignment = Alignment.Center) {
        val b = bmp
        if (b != null) {
            LaunchedEffect(b) { loaded.value = true }
            Image(b.asImageBitmap(), null, Modifier.fillMaxSize().alpha(alpha), contentScale = ContentScale.Crop)
        } else Text(placeholder, fontSize = size.sp)
    }
}
