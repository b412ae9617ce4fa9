package ru.bridelio.flowchat.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Обёртка для динамической палитры (светлая/тёмная). Используйте [FlowChatColors]. */
@Deprecated("Use FlowChatColors", ReplaceWith("FlowChatColors"))
object FlowChatLightColors {
    val Primary: Color @Composable get() = FlowChatColors.Primary
    val PrimaryLight: Color @Composable get() = FlowChatColors.PrimaryLight
    val PrimaryDark: Color @Composable get() = FlowChatColors.PrimaryDark
    val Bg: Color @Composable get() = FlowChatColors.Bg
    val Surface: Color @Composable get() = FlowChatColors.Surface
    val SurfaceChat: Color @Composable get() = FlowChatColors.SurfaceChat
    val SurfaceFloating: Color @Composable get() = FlowChatColors.SurfaceFloating
    val SurfacePopup: Color @Composable get() = FlowChatColors.SurfacePopup
    val TextDark: Color @Composable get() = FlowChatColors.TextDark
    val TextMuted: Color @Composable get() = FlowChatColors.TextMuted
    val TextLight: Color @Composable get() = FlowChatColors.TextLight
    val Border: Color @Composable get() = FlowChatColors.Border
    val HoverBg: Color @Composable get() = FlowChatColors.HoverBg
    val HeaderShadow: Color @Composable get() = FlowChatColors.HeaderShadow
    val NavShadow: Color @Composable get() = FlowChatColors.NavShadow
    val CardShadow: Color @Composable get() = FlowChatColors.CardShadow
    val BubbleShadow: Color @Composable get() = FlowChatColors.BubbleShadow
}
