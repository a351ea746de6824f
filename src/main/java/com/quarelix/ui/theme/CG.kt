/*
 * Holds the app palette in one global object: accent colours are fixed vals, while base colours
 * are getters that read darkMode on every access, so they follow setDarkMode without a rebuild.
 */
package com.quarelix.ui.theme

import androidx.compose.ui.graphics.Color

/** 全局配色。darkMode 由 QuareLixTheme 同步系统深色模式；基础色随之切换。 */
object CG {
    /**
     * A plain var, not Compose state, so changing it does not by itself trigger recomposition.
     */
    var darkMode: Boolean = false
        private set

    fun setDarkMode(dark: Boolean) { darkMode = dark }

    val blue = Color(0xFF3B6CFF)
    val blueDeep = Color(0xFF1E3FA8)
    val blueSoft = Color(0xFFE6EDFF)
    val green = Color(0xFF16A34A)
    val mint = Color(0xFF2ED3B7)
    val red = Color(0xFFE5484D)
    val orange = Color(0xFFF97316)
    val orangeSoft = Color(0xFFFFEDD5)
    val gold = Color(0xFFD4A017)
    val bg: Color get() = if (darkMode) Color(0xFF0B1020) else Color(0xFFF4F6FB)
    /**
     * page, card and placeholder are aliases that read through to bg, surface and surfaceSoft.
     */
    val page: Color get() = bg
    val surface: Color get() = if (darkMode) Color(0xFF141B2E) else Color.White
    val surfaceSoft: Color get() = if (darkMode) Color(0xFF1B2338) else Color(0xFFF0F3FA)
    val card: Color get() = surface
    val text: Color get() = if (darkMode) Color(0xFFF2F5FF) else Color(0xFF1A1F2E)
    val sub: Color get() = if (darkMode) Color(0xFF9AA3B8) else Color(0xFF6B7280)
    val text3: Color get() = if (darkMode) Color(0xFF6B7489) else Color(0xFF9CA3AF)
    val line: Color get() = if (darkMode) Color(0x33FFFFFF) else Color(0xFFE5E7EB)
    val placeholder: Color get() = surfaceSoft
    val disabled = Color(0xFFC4C9D4)
}
