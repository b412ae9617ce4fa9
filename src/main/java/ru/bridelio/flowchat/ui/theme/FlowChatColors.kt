/*
 * Exposes each color of the current FlowChat palette as a property read from the
 * LocalFlowChatPalette composition local. Because every getter is @Composable, these values can
 * only be read inside a composition, and they reflect whichever palette the nearest provider
 * supplies, so providing a different palette changes them all together.
 */
package ru.bridelio.flowchat.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Доступ к текущей палитре FlowChat. */
object FlowChatColors {
    /**
     * Each getter reads the composition local again on every access instead of caching it, so a
     * caller gets the palette provided at its own position in the tree.
     */
    val primary: Color @Composable get() = LocalFlowChatPalette.current.primary
    val primaryLight: Color @Composable get() = LocalFlowChatPalette.current.primaryLight
    val primaryDark: Color @Composable get() = LocalFlowChatPalette.current.primaryDark
    val bg: Color @Composable get() = LocalFlowChatPalette.current.bg
    val surface: Color @Composable get() = LocalFlowChatPalette.current.surface
    val surfaceChat: Color @Composable get() = LocalFlowChatPalette.current.surfaceChat
    val surfaceFloating: Color @Composable get() = LocalFlowChatPalette.current.surfaceFloating
    val surfacePopup: Color @Composable get() = LocalFlowChatPalette.current.surfacePopup
    val textDark: Color @Composable get() = LocalFlowChatPalette.current.textDark
    val textMuted: Color @Composable get() = LocalFlowChatPalette.current.textMuted
    val textLight: Color @Composable get() = LocalFlowChatPalette.current.textLight
    val border: Color @Composable get() = LocalFlowChatPalette.current.border
    val hoverBg: Color @Composable get() = LocalFlowChatPalette.current.hoverBg
    /**
     * The shadow colors come from the same provided palette as the surfaces, so they switch along
     * with them.
     */
    val headerShadow: Color @Composable get() = LocalFlowChatPalette.current.headerShadow
    val navShadow: Color @Composable get() = LocalFlowChatPalette.current.navShadow
    val cardShadow: Color @Composable get() = LocalFlowChatPalette.current.cardShadow
    val bubbleShadow: Color @Composable get() = LocalFlowChatPalette.current.bubbleShadow

    /** Тёмная ли тема. */
    val isDark: Boolean @Composable get() = LocalFlowChatPalette.current.isDark
}
