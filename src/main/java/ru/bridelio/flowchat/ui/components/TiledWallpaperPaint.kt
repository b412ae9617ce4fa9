package ru.bridelio.flowchat.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ShaderBrush

/** [ShaderBrush] плитки обоев и запасной цвет [fallback]. */
internal data class TiledWallpaperPaint(
    val brush: ShaderBrush,
    val fallback: Color,
)
