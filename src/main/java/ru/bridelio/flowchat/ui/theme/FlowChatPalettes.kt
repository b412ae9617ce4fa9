package ru.bridelio.flowchat.ui.theme

import androidx.compose.ui.graphics.Color

object FlowChatPalettes {

    /**
     * Shadow colours keep their opacity in the top byte. HeaderShadow 0x0F is 15/255, about 6%
     * Primary.
     */
    val light = FlowChatPalette(
        Primary = Color(0xFF7C3AED),
        PrimaryLight = Color(0xFF9F7AEA),
        PrimaryDark = Color(0xFF6D28D9),

        Bg = Color(0xFFF3F1F8),
        Surface = Color(0xFFFAF8FC),
        SurfaceChat = Color(0xFFE6E1F2),
        SurfaceFloating = Color(0xFFFDFCFF),
        SurfacePopup = Color(0xFFFFFFFF),

        TextDark = Color(0xFF141221),
        TextMuted = Color(0xFF7A738C),
        TextLight = Color(0xFFA8A1BB),

        Border = Color(0xFFE4DFF0),
        HoverBg = Color(0xFFF1EEF8),

        HeaderShadow = Color(0x0F7C3AED),
        NavShadow = Color(0x127C3AED),
        CardShadow = Color(0x0A000000),
        BubbleShadow = Color(0x147C3AED),

        isDark = false,
    )

    /**
     * Uses the same Primary shades as amoled. BubbleShadow has zero alpha, so bubbles cast no
     * visible shadow.
     */
    val dark = FlowChatPalette(
        Primary = Color(0xFFA78BFA),
        PrimaryLight = Color(0xFFC4B5FD),
        PrimaryDark = Color(0xFF8B5CF6),

        Bg = Color(0xFF0E0C14),
        Surface = Color(0xFF1A1724),
        SurfaceChat = Color(0xFF12101A),
        SurfaceFloating = Color(0xFF242030),
        SurfacePopup = Color(0xFF2C283A),

        TextDark = Color(0xFFEEEEF5),
        TextMuted = Color(0xFF9A92B0),
        TextLight = Color(0xFF706888),

        Border = Color(0xFF3A3350),
        HoverBg = Color(0xFF2A2638),

        HeaderShadow = Color(0x4D000000),
        NavShadow = Color(0x668B5CF6),
        CardShadow = Color(0x66000000),
        BubbleShadow = Color(0x00000000),

        isDark = true,
    )

    /**
     * Bg and SurfaceChat are pure black. Like dark, BubbleShadow is fully transparent.
     */
    val amoled = FlowChatPalette(
        Primary = Color(0xFFA78BFA),
        PrimaryLight = Color(0xFFC4B5FD),
        PrimaryDark = Color(0xFF8B5CF6),

        Bg = Color(0xFF000000),
        Surface = Color(0xFF0A090E),
        SurfaceChat = Color(0xFF000000),
        SurfaceFloating = Color(0xFF16141C),
        SurfacePopup = Color(0xFF1C1924),

        TextDark = Color(0xFFEEEEF5),
        TextMuted = Color(0xFF9D94B8),
        TextLight = Color(0xFF6B6288),

        Border = Color(0xFF222228),
        HoverBg = Color(0xFF16141C),

        HeaderShadow = Color(0x66000000),
        NavShadow = Color(0x4D8B5CF6),
        CardShadow = Color(0x80000000),
        BubbleShadow = Color(0x00000000),

        isDark = true,
    )

    /**
     * A when expression with no else must cover every AppThemeMode, so an unmapped new mode fails
     * compilation.
     */
    fun forMode(mode: AppThemeMode): FlowChatPalette = when (mode) {
        AppThemeMode.LIGHT -> light
        AppThemeMode.DARK -> dark
        AppThemeMode.AMOLED -> amoled
    }
}
