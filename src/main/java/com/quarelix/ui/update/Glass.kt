/*
 * A set of themed Compose building blocks: a palette factory for dark and light modes, a gradient
 * card, a press-scaling button, an animated progress bar, a rotating spinner, a coloured tag, and
 * byte-size text formatting. Each composable takes a GlassPalette and reads all its colours from
 * it, so a palette from glassPalette is built first and passed down. Motion comes from Compose
 * animation state. Only the progress bar's moving highlight checks rememberReduceMotion.
 */
package com.quarelix.ui.update

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quarelix.ui.theme.rememberReduceMotion

/**
 * Picks one of two fixed colour sets by the dark flag. Only primary and accent can be overridden
 * by the caller. The twelve arguments are passed by position, so their order must match
 * GlassPalette's constructor exactly.
 */
fun glassPalette(dark: Boolean, primary: Color = Color(0xFF1677FF), accent: Color = Color(0xFF5BC8FF)): GlassPalette =
    if (dark) {
        GlassPalette(
            primary, accent,
            Color(0xFF23262E).copy(alpha = 0.94f),
            Color(0xFF15171C).copy(alpha = 0.96f),
            Color.White.copy(alpha = 0.22f),
            Color.White.copy(alpha = 0.06f),
            Color(0xFFF5F7FA), Color(0xFFD7DBE3), Color(0xFF8D94A0),
            Color(0xFF2C3038),
            Color.Black.copy(alpha = 0.55f),
            Color(0xFF101216),
        )
    } else {
        GlassPalette(
            primary, accent,
            Color.White.copy(alpha = 0.96f),
            Color(0xFFEFF4FD).copy(alpha = 0.92f),
            Color.White.copy(alpha = 0.95f),
            Color(0xFFA9C7F5).copy(alpha = 0.45f),
            Color(0xFF16181D), Color(0xFF3B4048), Color(0xFF8A8F99),
            Color(0xFFE6ECF6),
            Color.Black.copy(alpha = 0.30f),
            Color(0xFFF4F7FC),
        )
    }

@Composable
fun GlassCard(
    palette: GlassPalette,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(28.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    // Modifier order matters: clipping before the background keeps the gradient inside the rounded
    // shape. The border reuses the same shape, and padding comes last so the 24dp inset lies
    // inside the border.
    Column(
        modifier = modifier
            .clip(shape)
            .background(Brush.verticalGradient(listOf(palette.cardTop, palette.cardBottom)))
            .border(1.dp, Brush.verticalGradient(listOf(palette.borderTop, palette.borderBottom)), shape)
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) { content() }
}

@Composable
fun GlassButton(
    text: String,
    palette: GlassPalette,
    modifier: Modifier = Modifier,
    primary: Boolean = true,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The same interaction source feeds both the clickable and the pressed state, which is how a
    // touch reaches the scale animation.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Pressing animates the scale from 1 down to 0.955 over 110 ms, and releasing animates it
    // back. This scale is the only press feedback, because the ripple is turned off.
    val pressScale by animateFloatAsState(
        if (pressed) 0.955f else 1f,
        tween(110), label = "btnScale",
    )
    val shape = RoundedCornerShape(18.dp)
    // A primary button runs a gradient from palette.primary to palette.accent. A secondary one
    // fades the track colour from 95% to 75% alpha.
    val bg = if (primary) {
        Brush.horizontalGradient(listOf(palette.primary, palette.accent))
    } else {
        Brush.horizontalGradient(listOf(palette.track.copy(alpha = 0.95f), palette.track.copy(alpha = 0.75f)))
    }
    // When the button is disabled, it ignores the press scale, draws a flat track-coloured fill
    // and has no clickable modifier, so onClick can't fire.
    Box(
        modifier = modifier
            .scale(if (enabled) pressScale else 1f)
            .clip(shape)
            .background(if (enabled) bg else Brush.horizontalGradient(listOf(palette.track, palette.track)))
            .border(
                1.dp,
                if (primary) Color.White.copy(alpha = 0.35f) else palette.primary.copy(alpha = 0.28f),
                shape,
            )
            .then(if (enabled) Modifier.clickableWithoutIndication(interaction) { onClick() } else Modifier)
            .padding(vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = when {
                // The disabled check comes first, so a disabled primary button also shows the sub
                // colour instead of white.
                !enabled -> palette.sub
                primary -> Color.White
                else -> palette.primary
            },
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// Click without an indication; press feedback comes from the button's scale animation.
private fun Modifier.clickableWithoutIndication(interaction: MutableInteractionSource, onClick: () -> Unit): Modifier =
    this.then(Modifier.clickable(interactionSource = interaction, indication = null, onClick = onClick))

/**
 * Draws a rounded track with a gradient fill whose width follows progress, plus a translucent 56dp
 * highlight that sweeps across it. The height is given in dp as an Int, and the corner radius
 * equals that height, so both ends come out fully rounded.
 */
@Composable
fun LiquidProgressBar(
    progress: Float,
    palette: GlassPalette,
    modifier: Modifier = Modifier,
    indeterminate: Boolean = false,
    height: Int = 10,
) {
    // Progress is clamped to 0..1 before animating, so 1.3 fills fully and -0.2 shows empty.
    // Changes glide over 420 ms.
    val animated by animateFloatAsState(
        progress.coerceIn(0f, 1f), tween(420), label = "progress",
    )
    val reduceMotion = rememberReduceMotion()
    // The highlight position runs linearly from -1 to 2 every 1600 ms and then jumps back to the
    // start.
    val shimmerT by rememberInfiniteTransition(label = "flow").animateFloat(
        initialValue = -1f, targetValue = 2f,
        animationSpec = infiniteRepeatable(tween(1600, easing = LinearEasing), RepeatMode.Restart),
        label = "shift",
    )
    // With reduced motion on, the highlight stays still at 0.5. The infinite transition above
    // still runs, but its value is ignored.
    val shift = if (reduceMotion) 0.5f else shimmerT
    val shape = RoundedCornerShape(height.dp)

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height.dp)
            .clip(shape)
            .background(palette.track),
        contentAlignment = Alignment.TopStart,
    ) {
        // The indeterminate mode ignores progress and shows a fixed 42% fill.
        val fraction = if (indeterminate) 0.42f else animated
        Box(
            modifier = Modifier
                .fillMaxWidth(fraction)
                .fillMaxHeight()
                .clip(shape)
                .background(
                    Brush.horizontalGradient(
                        listOf(palette.primary, palette.accent),
                    ),
                ),
        )
        // The highlight is offset by shift × 320 dp. So it moves from -320dp to 640dp while
        // animating, or sits at 160dp with reduced motion, and it is clipped by the track.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .width(56.dp)
                .offset(x = with(LocalDensity.current) { (shift * 320).dp })
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            Color.Transparent,
                            Color.White.copy(alpha = 0.42f),
                            Color.Transparent,
                        ),
                    ),
                ),
        )
    }
}

/**
 * Draws a faint full ring with a 108° gradient arc turning over it, while the whole canvas gently
 * scales.
 */
@Composable
fun BreathSpinner(palette: GlassPalette, size: Int = 56) {
    // One transition drives two clocks. The angle makes a full turn every 1050 ms, and the scale
    // swings between 0.94 and 1.02 every 1100 ms in each direction.
    val transition = rememberInfiniteTransition(label = "spin")
    val sweep by transition.animateFloat(
        0f, 360f,
        infiniteRepeatable(tween(1050, easing = LinearEasing), RepeatMode.Restart),
        label = "angle",
    )
    val breath by transition.animateFloat(
        0.94f, 1.02f,
        infiniteRepeatable(tween(1100), RepeatMode.Reverse),
        label = "breath",
    )
    // The stroke is converted to pixels once, outside the draw block, so the ring's radius can
    // allow for it.
    val stroke = with(LocalDensity.current) { 5.dp.toPx() }
    Canvas(modifier = Modifier.size(size.dp).scale(breath)) {
        // Subtracting the stroke keeps the ring inside the canvas. For example, a 56px canvas with
        // a 5px stroke gives a radius of 25.5px, so the outer edge reaches 28px.
        val r = (this.size.minDimension - stroke) / 2f
        val c = center
        drawCircle(
            palette.track,
            radius = r,
            center = c,
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
        // The arc's bounding box is built from the same centre and radius as the ring, so both
        // line up.
        drawArc(
            brush = Brush.sweepGradient(
                listOf(Color.Transparent, palette.accent.copy(alpha = 0.25f), palette.primary.copy(alpha = 0.95f)),
                center = c,
            ),
            startAngle = sweep,
            sweepAngle = 108f,
            useCenter = false,
            topLeft = Offset(c.x - r, c.y - r),
            size = Size(r * 2, r * 2),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
    }
}

@Composable
fun NoteTag(type: String, palette: GlassPalette) {
    // Only the three listed type strings get fixed colours, and any other string falls back to
    // palette.sub. The same colour is used at 14% alpha for the background and at full strength
    // for the text.
    val bg = when (type) {
        "新增" -> palette.primary
        "修复" -> Color(0xFFFF8A00)
        "优化" -> Color(0xFF00B578)
        else -> palette.sub
    }
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(bg.copy(alpha = 0.14f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(type, color = bg, fontSize = 10.sp, fontWeight = FontWeight.Medium)
    }
}

// ── 格式化 ──────────────────────────────────────────────────────────────────

fun formatBytes(bytes: Long): String = when {
    // Zero and negative byte counts both show as "0 B".
    bytes <= 0 -> "0 B"
    // Any value of at least 1024 × 1024 bytes is shown in MB with one decimal, so 1,572,864
    // becomes "1.5 MB".
    bytes / 1024.0 / 1024.0 >= 1 -> "%.1f MB".format(bytes / 1024.0 / 1024.0)
    // Values from 1024 up to just below a megabyte show whole KB, rounded, so 1536 becomes "2 KB".
    // Anything smaller is shown as raw bytes, like "1023 B".
    bytes / 1024.0 >= 1 -> "%.0f KB".format(bytes / 1024.0)
    else -> "$bytes B"
}

/**
 * Reuses the byte formatting for a per-second rate, so 2048 becomes "2 KB/s" and 0 becomes "0
 * B/s".
 */
fun formatSpeed(bytesPerSec: Long): String = "${formatBytes(bytesPerSec)}/s"
