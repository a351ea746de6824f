package com.quarelix.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object Glass {
    // Brand accents
    val blue = Color(0xFF3B6CFF)
    val violet = Color(0xFF7C5CFF)
    val mint = Color(0xFF2ED3B7)
    val pink = Color(0xFFFF6FA5)
    val PriceRed = Color(0xFFFF4D6D)

    // Base — reflect the current theme
    val bg: Color get() = CG.bg
    val Ink: Color get() = CG.text
    val Sub: Color get() = CG.sub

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
