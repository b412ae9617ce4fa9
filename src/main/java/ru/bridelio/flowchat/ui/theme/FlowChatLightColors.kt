/*
 * Forwards each color to FlowChatColors through a getter, so every read returns the current
 * palette value instead of one fixed when the object was created. All seventeen properties
 * delegate one to one under the same names and add no logic of their own.
 */
package ru.bridelio.flowchat.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Обёртка для динамической палитры (светлая/тёмная). Используйте [FlowChatColors]. */
@Deprecated("Use FlowChatColors", ReplaceWith("FlowChatColors"))
object FlowChatLightColors {
    val primary: Color @Composable get() = FlowChatColors.primary
    val primaryLight: Color @Composable get() = FlowChatColors.primaryLight
    val primaryDark: Color @Composable get() = FlowChatColors.primaryDark
    val bg: Color @Composable get() = FlowChatColors.bg
    val surface: Color @Composable get() = FlowChatColors.surface
    val surfaceChat: Color @Composable get() = FlowChatColors.surfaceChat
    val surfaceFloating: Color @Composable get() = FlowChatColors.surfaceFloating
    val surfacePopup: Color @Composable get() = FlowChatColors.surfacePopup
    /**
     * Names such as textDark stay as they are in FlowChatColors and are not remapped to another
     * palette.
     */
    val textDark: Color @Composable get() = FlowChatColors.textDark
    val textMuted: Color @Composable get() = FlowChatColors.textMuted
    val textLight: Color @Composable get() = FlowChatColors.textLight
    val border: Color @Composable get() = FlowChatColors.border
    val hoverBg: Color @Composable get() = FlowChatColors.hoverBg
    val headerShadow: Color @Composable get() = FlowChatColors.headerShadow
    val navShadow: Color @Composable get() = FlowChatColors.navShadow
    val cardShadow: Color @Composable get() = FlowChatColors.cardShadow
    val bubbleShadow: Color @Composable get() = FlowChatColors.bubbleShadow
}
