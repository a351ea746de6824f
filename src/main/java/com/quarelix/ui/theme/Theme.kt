/*
 * Builds the app's Material 3 theme: a light color scheme taken from CG, a dark scheme that mixes
 * CG accent colors with fixed local colors, and one shared type scale. QuareLixTheme reads the
 * system dark-mode flag and passes it to CG after each successful composition. It then gives
 * MaterialTheme the matching scheme and the typography, wrapped around the caller's content.
 */
package com.quarelix.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

private val Colors = lightColorScheme(
    primary = CG.blue,
    onPrimary = Color.White,
    primaryContainer = CG.blueSoft,
    onPrimaryContainer = CG.blueDeep,
    secondary = CG.green,
    onSecondary = Color.White,
    background = CG.bg,
    onBackground = CG.text,
    surface = Color.White,
    onSurface = CG.text,
    surfaceVariant = CG.bg,
    onSurfaceVariant = CG.sub,
    outline = CG.line,
    error = CG.red
)

/**
 * Dark-only surface and text colors. In the dark scheme only primary, secondary and error still
 * come from CG.
 */
private val DarkPrimaryContainer      = Color(0xFF22305A)
private val DarkOnPrimaryContainer    = Color(0xFFD9E2FF)
private val DarkOnSecondary           = Color(0xFF04231C)
private val DarkBackground            = Color(0xFF0B1020)
private val DarkOnBackground          = Color(0xFFF2F5FF)
private val DarkSurface               = Color(0xFF141B2E)
private val DarkOnSurface             = Color(0xFFF2F5FF)
private val DarkSurfaceVariant        = Color(0xFF1B2338)
private val DarkOnSurfaceVariant      = Color(0xFF9AA3B8)
/**
 * Translucent white, so outlines pick up whatever surface is beneath them.
 */
private val DarkOutline               = Color(0x33FFFFFF)

/**
 * Secondary uses CG.mint here, while the light scheme uses CG.green.
 */
private val DarkColors = darkColorScheme(
    primary              = CG.blue,
    onPrimary            = Color.White,
    primaryContainer     = DarkPrimaryContainer,
    onPrimaryContainer   = DarkOnPrimaryContainer,
    secondary            = CG.mint,
    onSecondary          = DarkOnSecondary,
    background           = DarkBackground,
    onBackground         = DarkOnBackground,
    surface              = DarkSurface,
    onSurface            = DarkOnSurface,
    surfaceVariant       = DarkSurfaceVariant,
    onSurfaceVariant     = DarkOnSurfaceVariant,
    outline              = DarkOutline,
    error                = CG.red,
)

/**
 * Only these seven roles are set; every other Typography style keeps the Material 3 default.
 */
private val Type = Typography(
    displaySmall = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.Bold),
    headlineMedium = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold),
    titleLarge = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.SemiBold),
    titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
    bodyLarge = TextStyle(fontSize = 15.sp),
    bodyMedium = TextStyle(fontSize = 13.sp),
    labelSmall = TextStyle(fontSize = 11.sp)
)

@Composable
fun QuareLixTheme(content: @Composable () -> Unit) {
    // Read during composition, so a system theme change recomposes this and switches schemes.
    val darkTheme = isSystemInDarkTheme()
    // 把系统深色模式标记同步给 CG
    SideEffect { CG.setDarkMode(darkTheme) }
    // The same darkTheme value picks the scheme here and is sent to CG, which keeps the two
    // consistent.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else Colors,
        typography = Type,
        content = content
    )
}
