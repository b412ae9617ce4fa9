package ru.bridelio.flowchat.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * One instance per theme mode. isDark is stored, not derived from Bg, so keep it consistent with
 * the colours.
 */
data class FlowChatPalette(
    val Primary: Color,
    val PrimaryLight: Color,
    val PrimaryDark: Color,
    val Bg: Color,
    val Surface: Color,
    val SurfaceChat: Color,
    val SurfaceFloating: Color,
    val SurfacePopup: Color,
    val TextDark: Color,
    val TextMuted: Color,
    val TextLight: Color,
    val Border: Color,
    val HoverBg: Color,
    val HeaderShadow: Color,
    val NavShadow: Color,
    val CardShadow: Color,
    val BubbleShadow: Color,
    val isDark: Boolean,
)
