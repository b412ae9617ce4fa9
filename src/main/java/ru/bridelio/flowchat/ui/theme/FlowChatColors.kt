package ru.bridelio.flowchat.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Доступ к текущей палитре FlowChat. */
object FlowChatColors {
    /**
     * Each getter reads LocalFlowChatPalette.current on every access, so it is callable only from
     * composable code and returns the palette provided nearest above the caller. Nothing is cached
     * here, so a newly provided palette shows up on recomposition.
     */
    val Primary: Color @Composable get() = LocalFlowChatPalette.current.primary
    val PrimaryLight: Color @Composable get() = LocalFlowChatPalette.current.primaryLight
    val PrimaryDark: Color @Composable get() = LocalFlowChatPalette.current.primaryDark
    val Bg: Color @Composable get() = LocalFlowChatPalette.current.bg
    val Surface: Color @Composable get() = LocalFlowChatPalette.current.surface
    val SurfaceChat: Color @Composable get() = LocalFlowChatPalette.current.surfaceChat
    val SurfaceFloating: Color @Composable get() = LocalFlowChatPalette.current.surfaceFloating
    val SurfacePopup: Color @Composable get() = LocalFlowChatPalette.current.surfacePopup
    val TextDark: Color @Composable get() = LocalFlowChatPalette.current.textDark
    val TextMuted: Color @Composable get() = LocalFlowChatPalette.current.textMuted
    val TextLight: Color @Composable get() = LocalFlowChatPalette.current.textLight
    val Border: Color @Composable get() = LocalFlowChatPalette.current.border
    val HoverBg: Color @Composable get() = LocalFlowChatPalette.current.hoverBg
    val HeaderShadow: Color @Composable get() = LocalFlowChatPalette.current.headerShadow
    val NavShadow: Color @Composable get() = LocalFlowChatPalette.current.navShadow
    val CardShadow: Color @Composable get() = LocalFlowChatPalette.current.cardShadow
    val BubbleShadow: Color @Composable get() = LocalFlowChatPalette.current.bubbleShadow

    /** Тёмная ли тема. */
    val isDark: Boolean @Composable get() = LocalFlowChatPalette.current.isDark
}
