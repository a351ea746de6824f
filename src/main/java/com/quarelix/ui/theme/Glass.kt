package com.quarelix.ui.theme

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp

object Glass {
    // Brand accents
    val blue = Color(0xFF3B6CFF)
    val violet = Color(0xFF7C5CFF)
    val mint = Color(0xFF2ED3B7)
    val pink = Color(0xFFFF6FA5)
    val priceRed = Color(0xFFFF4D6D)

    // Base — reflect the current theme
    val bg: Color get() = CG.bg
    val ink: Color get() = CG.text
    val sub: Color get() = CG.sub

    // Frosted white overlays (light in Day, smoked-glass in Night)
    val glassFill: Color get() = if (CG.darkMode) Color(0x9E18223A) else Color(0xB8FFFFFF)
    val glassFillStrong: Color get() = if (CG.darkMode) Color(0xCC141B2E) else Color(0xD9FFFFFF)
    val glassLine: Color get() = if (CG.darkMode) Color(0x1FFFFFFF) else Color(0xBFFFFFFF)
    /** Tight shadow, lifts cards off the background */
    val glassShadow: Color get() = if (CG.darkMode) Color(0x66000000) else Color(0x1A142650)

    fun brand() = Brush.linearGradient(listOf(blue, violet))
    fun brandSoft() = Brush.linearGradient(
        listOf(blue.copy(alpha = .16f), violet.copy(alpha = .14f))
    )
    fun hero() = Brush.linearGradient(
        listOf(blue, violet, Color(0xFF5B8CFF))
    )
    /** Light "sheen" fading to transparent */
    fun sheen() = Brush.linearGradient(
        listOf(Color.White.copy(alpha = .45f), Color.Transparent, Color.Transparent)
    )
}

@Composable
fun rememberReduceMotion(): Boolean {
    // The system animator scale is read once and remembered for the lifetime of this
    // composition; window focus is observed separately below.
    val context = LocalContext.current
    // Focus is read during composition, so a focus change recomposes this.
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    val systemReduced = remember {
        runCatching {
            android.provider.Settings.Global.getFloat(
                context.contentResolver,
                android.provider.Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            ) == 0f
        }.getOrDefault(false)
    }
    // While the window is unfocused we report "reduced" so motion pauses. getOrDefault(false)
    // keeps the fallback "animate normally" if the settings read throws.
    return systemReduced || !windowFocused
}

/**
 * Atmospheric background + glass primitives. The aurora is a slow, drifting set of radial
 * light fields on the base background colour.
 */
@Composable
fun AuroraBackground(modifier: Modifier = Modifier) {
    val reduce = rememberReduceMotion()
    val transition = rememberInfiniteTransition(label = "aurora")
    // Reverse mode sweeps 0→1 and back, a 52-second round trip with no jump at the wrap.
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 26_000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "phase",
    )
    // Under reduced motion the phase is pinned at 0.5, so drift is 0 and every blob sits at its
    // base position.
    val p = if (reduce) 0.5f else phase

    Box(modifier = modifier.fillMaxSize().background(Glass.bg)) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            // The phase runs 0..1, so drift spans ±6% of width; for example, w = 1000 gives
            // -60..60 px.
            val drift = (p - 0.5f) * w * 0.12f
            fun blob(cx: Float, cy: Float, r: Float, color: Color) {
                // The gradient radius equals the circle radius, so the colour fades to transparent
                // exactly at the edge.
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(color, Color.Transparent),
                        center = Offset(cx, cy),
                        radius = r,
                    ),
                    radius = r,
                    center = Offset(cx, cy),
                )
            }
            blob(w * 0.18f + drift, h * 0.12f - drift * 0.4f, w * 0.58f, Glass.blue.copy(alpha = 0.38f))
            blob(w * 0.86f - drift, h * 0.08f + drift * 0.3f, w * 0.52f, Glass.violet.copy(alpha = 0.34f))
            blob(w * 0.62f + drift * 0.6f, h * 0.86f, w * 0.60f, Glass.mint.copy(alpha = 0.22f))
            blob(w * 0.06f - drift * 0.5f, h * 0.78f, w * 0.46f, Glass.pink.copy(alpha = 0.16f))
        }
    }
}

/**
 * Frosted card: a 1dp edge, a soft shadow for lift, a light tint and a gentle top luminance
 * gradient.
 */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    radius: Int = 24,
    strong: Boolean = false,
    shape: Shape = RoundedCornerShape(radius.dp),
    content: @Composable BoxScope.() -> Unit,
) {
    // The shadow comes before the clip so it is drawn outside the clipped bounds. The border comes
    // last so it draws over the fill.
    Box(
        modifier = modifier
            .shadow(
                elevation = 14.dp,
                shape = shape,
                ambientColor = Glass.glassShadow,
                spotColor = Glass.glassShadow,
            )
            .clip(shape)
            .background(if (strong) Glass.glassFillStrong else Glass.glassFill)
            .border(1.dp, Glass.glassLine, shape)
    ) {
        // This overlay is sized by matchParentSize, so it never affects the card's measured size.
        // With no start or end given, the gradient runs diagonally from the top-left corner.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.linearGradient(
                        0f to Color.White.copy(alpha = 0.55f),
                        0.32f to Color.White.copy(alpha = 0.06f),
                        1f to Color.Transparent,
                    )
                )
        )
        // Content is emitted after the highlight so it draws on top of it.
        content()
    }
}

/**
 * Brand gradient, as provided by [Glass.brand].
 */
fun brandBrush(): Brush = Glass.brand()
