/*
 * Holds one full set of theme colors. isDark lets consumers pick dark-specific styling without
 * comparing color values.
 */
package ru.bridelio.flowchat.ui.theme

import androidx.compose.ui.graphics.Color

data class FlowChatPalette(
    val primary: Color,
    val primaryLight: Color,
    val primaryDark: Color,
    val bg: Color,
    val surface: Color,
    val surfaceChat: Color,
    val surfaceFloating: Color,
    val surfacePopup: Color,
    val textDark: Color,
    val textMuted: Color,
    val textLight: Color,
    val border: Color,
    val hoverBg: Color,
    val headerShadow: Color,
    val navShadow: Color,
    val cardShadow: Color,
    val bubbleShadow: Color,
    val isDark: Boolean,
)
