/*
 * Resolves the bubble colors for a chat theme preset in light or dark mode. chatBubbleColors
 * switches on the preset: Classic builds both bubble sets by hand, while each other preset hands
 * its gradient stops and text colors to themedColors. themedColors picks the incoming stops by
 * mode and derives the incoming border from them. ChatThemePreset.brush reads the light outgoing
 * brush from here as its swatch.
 */
package ru.bridelio.flowchat.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * The bubble variant depends only on the darkTheme flag, so no preset has a separate AMOLED set.
 */
@Composable
fun chatBubbleColors(
    preset: ChatThemePreset,
    darkTheme: Boolean,
): ChatBubbleColors {
    FlowChatPalettes.forMode(if (darkTheme) AppThemeMode.DARK else AppThemeMode.LIGHT)
    // The when covers every enum entry with no else branch, so a new ChatThemePreset entry will
    // not compile until it gets a case here.
    return when (preset) {
        // Classic is the only preset built without themedColors: both gradients are spelled out,
        // and its incoming border is a fixed color rather than one derived from the fill.
        ChatThemePreset.Classic -> {
            if (darkTheme) {
                // The incoming gradient has two identical stops, so it draws as a flat fill.
                ChatBubbleColors(
                    incomingBrush = Brush.linearGradient(
                        listOf(Color(0xE6282436), Color(0xE6282436)),
                    ),
                    incomingText = Color(0xEDEEEEEE),
                    incomingBorder = Color(0x14FFFFFF),
                    outgoingBrush = Brush.linearGradient(
                        listOf(Color(0xE07C3AED), Color(0xE06D28D9)),
                    ),
                    outgoingText = Color(0xF5FFFFFF),
                    outgoingBorder = Color(0x22FFFFFF),
                )
            } else {
                // As in the dark set, identical stops give a flat incoming fill, but here the
                // borders are fully opaque.
                ChatBubbleColors(
                    incomingBrush = Brush.linearGradient(
                        listOf(Color(0xF0FFFFFF), Color(0xF0FFFFFF)),
                    ),
                    incomingText = Color(0xFF1A1A2E),
                    incomingBorder = Color(0xFFEBE7F5),
                    outgoingBrush = Brush.linearGradient(
                        listOf(Color(0xE67C3AED), Color(0xE66D28D9)),
                    ),
                    outgoingText = Color.White,
                    outgoingBorder = Color(0xFF5B21B6),
                )
            }
        }
        // For this and the presets below, the incoming text color is chosen here by darkTheme,
        // while themedColors chooses between inLight and inDark itself; the outgoing fill, border
        // and text stay the same in both modes.
        ChatThemePreset.Aurora -> themedColors(
            dark = darkTheme,
            inLight = listOf(Color(0xFFFFFFFF), Color(0xFFEEF4FF)),
            inDark = listOf(Color(0xFF2B243A), Color(0xFF34304A)),
            out = listOf(Color(0xFF7C3AED), Color(0xFF06B6D4)),
            outBorder = Color(0xFF5B31B8),
            textIn = if (darkTheme) Color(0xFFE8E4F0) else Color(0xFF1A1A2E),
            textOut = Color.White,
        )
        ChatThemePreset.Sunset -> themedColors(
            dark = darkTheme,
            inLight = listOf(Color(0xFFFFF6EC), Color(0xFFFFE9F5)),
            inDark = listOf(Color(0xFF33273F), Color(0xFF41314A)),
            out = listOf(Color(0xFFFB7185), Color(0xFFF59E0B)),
            outBorder = Color(0xFFD76255),
            textIn = if (darkTheme) Color(0xFFF0E6EE) else Color(0xFF3D2A32),
            textOut = Color.White,
        )
        ChatThemePreset.Ocean -> themedColors(
            dark = darkTheme,
            inLight = listOf(Color(0xFFEDF9FF), Color(0xFFF3F8FF)),
            inDark = listOf(Color(0xFF243247), Color(0xFF273B3F)),
            out = listOf(Color(0xFF2563EB), Color(0xFF14B8A6)),
            outBorder = Color(0xFF1F5AA3),
            textIn = if (darkTheme) Color(0xFFDCE8F5) else Color(0xFF1A2A3D),
            textOut = Color.White,
        )
        ChatThemePreset.Forest -> themedColors(
            dark = darkTheme,
            inLight = listOf(Color(0xFFEEFBF1), Color(0xFFE3F4EA)),
            inDark = listOf(Color(0xFF23352D), Color(0xFF294138)),
            out = listOf(Color(0xFF16A34A), Color(0xFF0EA5A3)),
            outBorder = Color(0xFF1E7B50),
            textIn = if (darkTheme) Color(0xFFD8EBE0) else Color(0xFF1A3328),
            textOut = Color.White,
        )
        ChatThemePreset.Lava -> themedColors(
            dark = darkTheme,
            inLight = listOf(Color(0xFFFFF2EA), Color(0xFFFFE5DD)),
            inDark = listOf(Color(0xFF3B2A2A), Color(0xFF442F2F)),
            out = listOf(Color(0xFFEF4444), Color(0xFFF97316)),
            outBorder = Color(0xFFBA4F36),
            textIn = if (darkTheme) Color(0xFFF0DED8) else Color(0xFF3D2820),
            textOut = Color.White,
        )
        ChatThemePreset.Neon -> themedColors(
            dark = darkTheme,
            inLight = listOf(Color(0xFFEEFEFF), Color(0xFFE8F0FF)),
            inDark = listOf(Color(0xFF1F2946), Color(0xFF1F3144)),
            out = listOf(Color(0xFF4F46E5), Color(0xFF22D3EE)),
            outBorder = Color(0xFF3F55BF),
            textIn = if (darkTheme) Color(0xFFD8E4FF) else Color(0xFF1A2540),
            textOut = Color.White,
        )
        ChatThemePreset.Lilac -> themedColors(
            dark = darkTheme,
            inLight = listOf(Color(0xFFFAF4FF), Color(0xFFF2ECFF)),
            inDark = listOf(Color(0xFF2F2744), Color(0xFF383052)),
            out = listOf(Color(0xFF8B5CF6), Color(0xFFEC4899)),
            outBorder = Color(0xFF7A4EC0),
            textIn = if (darkTheme) Color(0xFFE8E0F5) else Color(0xFF2A2040),
            textOut = Color.White,
        )
    }
}

/**
 * Lets each non-Classic preset differ only in data. Each stop list needs at least one color,
 * because the incoming border comes from last(), which throws NoSuchElementException on an empty
 * list; every caller above passes two stops.
 */
private fun themedColors(
    dark: Boolean,
    inLight: List<Color>,
    inDark: List<Color>,
    out: List<Color>,
    outBorder: Color,
    textIn: Color,
    textOut: Color,
): ChatBubbleColors {
    val inColors = if (dark) inDark else inLight
    // The incoming border is the fill's last stop at 55% alpha, so it tracks the bubble: Aurora in
    // light mode gives Color(0xFFEEF4FF) with alpha 0.55f. Without offsets, linearGradient runs
    // diagonally from the top-left to the bottom-right of the drawn area.
    return ChatBubbleColors(
        incomingBrush = Brush.linearGradient(inColors),
        incomingText = textIn,
        incomingBorder = inColors.last().copy(alpha = 0.55f),
        outgoingBrush = Brush.linearGradient(out),
        outgoingText = textOut,
        outgoingBorder = outBorder,
    )
}
