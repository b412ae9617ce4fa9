package ru.bridelio.flowchat.ui.theme

import androidx.compose.ui.graphics.Color

object FlowChatLoginColors {
    val Primary = Color(0xFF7C3AED)
    val PrimaryDark = Color(0xFF5B21B6)
    val PrimarySoft = Color(0xFFA78BFA)
    val Text = Color(0xFFF8F5FF)
    /**
     * Colors are ARGB, with alpha in the top byte, so Muted is Text at 0x9E/0xFF, about 62%
     * opacity.
     */
    val Muted = Color(0x9EF8F5FF)
    val Stroke = Color(0x2EFFFFFF)
    val InputBg = Color(0x14FFFFFF)
    val InputBgFocus = Color(0x1FFFFFFF)
    val IconMuted = Color(0x8CFFFFFF)
    val PillTrack = Color(0x38000000)
    val PillTrackBorder = Color(0x1FFFFFFF)
    val PillInactive = Color(0x8CF8F5FF)
    val QrFrameBg = Color(0xFF12081F)
    /**
     * This is an alias, so changing Muted also changes QrHint.
     */
    val QrHint = Muted
    val QrStatus = Color(0xFFDDD6FE)

    val BgStop0 = Color(0xFF1A0B2E)
    val BgStop1 = Color(0xFF2E1065)
    val BgStop2 = Color(0xFF4C1D95)
    val BgStop3 = Color(0xFF312E81)
    val BrandStop0 = Color.White
    val BrandStop1 = Color(0xFFE0D7FF)
    val BrandStop2 = Color(0xFFC4B5FD)
}
