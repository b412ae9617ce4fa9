/*
 * Defines the three fixed palettes and maps each AppThemeMode to exactly one of them. Dark and
 * amoled share the same primary colors and text color. They differ in their surfaces, muted text,
 * borders and shadows. forMode is the only lookup from a mode to a palette.
 */
package ru.bridelio.flowchat.ui.theme

import androidx.compose.ui.graphics.Color

object FlowChatPalettes {

    /**
     * In the light palette, headerShadow, navShadow and bubbleShadow reuse primary's RGB at low
     * alpha. cardShadow is translucent black.
     */
    val light = FlowChatPalette(
        primary = Color(0xFF7C3AED),
        primaryLight = Color(0xFF9F7AEA),
        primaryDark = Color(0xFF6D28D9),

        bg = Color(0xFFF3F1F8),
        surface = Color(0xFFFAF8FC),
        surfaceChat = Color(0xFFE6E1F2),
        surfaceFloating = Color(0xFFFDFCFF),
        surfacePopup = Color(0xFFFFFFFF),

        textDark = Color(0xFF141221),
        textMuted = Color(0xFF7A738C),
        textLight = Color(0xFFA8A1BB),

        border = Color(0xFFE4DFF0),
        hoverBg = Color(0xFFF1EEF8),

        headerShadow = Color(0x0F7C3AED),
        navShadow = Color(0x127C3AED),
        cardShadow = Color(0x0A000000),
        bubbleShadow = Color(0x147C3AED),

        isDark = false,
    )

    /**
     * In the dark palette, bubbleShadow has zero alpha, so bubble shadows draw nothing. navShadow
     * reuses primaryDark's RGB at partial alpha.
     */
    val dark = FlowChatPalette(
        primary = Color(0xFFA78BFA),
        primaryLight = Color(0xFFC4B5FD),
        primaryDark = Color(0xFF8B5CF6),

        bg = Color(0xFF0E0C14),
        surface = Color(0xFF1A1724),
        surfaceChat = Color(0xFF12101A),
        surfaceFloating = Color(0xFF242030),
        surfacePopup = Color(0xFF2C283A),

        textDark = Color(0xFFEEEEF5),
        textMuted = Color(0xFF9A92B0),
        textLight = Color(0xFF706888),

        border = Color(0xFF3A3350),
        hoverBg = Color(0xFF2A2638),

        headerShadow = Color(0x4D000000),
        navShadow = Color(0x668B5CF6),
        cardShadow = Color(0x66000000),
        bubbleShadow = Color(0x00000000),

        isDark = true,
    )

    /**
     * Uses the same accents as dark. bg and surfaceChat are opaque black, and the other surfaces
     * sit only slightly above it. bubbleShadow is again fully transparent.
     */
    val amoled = FlowChatPalette(
        primary = Color(0xFFA78BFA),
        primaryLight = Color(0xFFC4B5FD),
        primaryDark = Color(0xFF8B5CF6),

        bg = Color(0xFF000000),
        surface = Color(0xFF0A090E),
        surfaceChat = Color(0xFF000000),
        surfaceFloating = Color(0xFF16141C),
        surfacePopup = Color(0xFF1C1924),

        textDark = Color(0xFFEEEEF5),
        textMuted = Color(0xFF9D94B8),
        textLight = Color(0xFF6B6288),

        border = Color(0xFF222228),
        hoverBg = Color(0xFF16141C),

        headerShadow = Color(0x66000000),
        navShadow = Color(0x4D8B5CF6),
        cardShadow = Color(0x80000000),
        bubbleShadow = Color(0x00000000),

        isDark = true,
    )

    /**
     * The when has no else branch. A new AppThemeMode value therefore won't compile until it is
     * mapped to a palette here.
     */
    fun forMode(mode: AppThemeMode): FlowChatPalette = when (mode) {
        AppThemeMode.LIGHT -> light
        AppThemeMode.DARK -> dark
        AppThemeMode.AMOLED -> amoled
    }
}
