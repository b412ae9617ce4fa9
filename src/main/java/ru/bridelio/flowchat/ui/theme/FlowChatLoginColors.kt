/*
 * Fixed colors for the login screen. They are plain vals and not composable reads, so they do not
 * follow the light or dark palette.
 */
package ru.bridelio.flowchat.ui.theme

import androidx.compose.ui.graphics.Color

object FlowChatLoginColors {
    val primary = Color(0xFF7C3AED)
    val primaryDark = Color(0xFF5B21B6)
    val primarySoft = Color(0xFFA78BFA)
    val text = Color(0xFFF8F5FF)
    /**
     * The translucent entries use a lower alpha byte over white, black or the text tint instead of
     * separate base colors.
     */
    val muted = Color(0x9EF8F5FF)
    val stroke = Color(0x2EFFFFFF)
    val inputBg = Color(0x14FFFFFF)
    val inputBgFocus = Color(0x1FFFFFFF)
    val iconMuted = Color(0x8CFFFFFF)
    val pillTrack = Color(0x38000000)
    val pillTrackBorder = Color(0x1FFFFFFF)
    val pillInactive = Color(0x8CF8F5FF)
    val qrFrameBg = Color(0xFF12081F)
    /**
     * Shares the value of muted, so changing muted also changes qrHint.
     */
    val qrHint = muted
    val qrStatus = Color(0xFFDDD6FE)

    val bgStop0 = Color(0xFF1A0B2E)
    val bgStop1 = Color(0xFF2E1065)
    val bgStop2 = Color(0xFF4C1D95)
    val bgStop3 = Color(0xFF312E81)
    val brandStop0 = Color.White
    val brandStop1 = Color(0xFFE0D7FF)
    val brandStop2 = Color(0xFFC4B5FD)
}
