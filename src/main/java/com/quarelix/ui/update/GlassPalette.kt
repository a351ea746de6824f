package com.quarelix.ui.update

import androidx.compose.ui.graphics.Color

/** 液态玻璃面板的配色。 */
data class GlassPalette(
    val primary: Color,
    val accent: Color,
    val cardTop: Color,
    val cardBottom: Color,
    val borderTop: Color,    // 面板描边上沿
    val borderBottom: Color, // 面板描边下沿
    val title: Color,
    val body: Color,
    val sub: Color,
    val track: Color,
    val scrim: Color,
    val page: Color,
)
