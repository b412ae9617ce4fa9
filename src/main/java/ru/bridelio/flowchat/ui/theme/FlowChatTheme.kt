/*
 * Turns the palette chosen for an AppThemeMode into a Material 3 color scheme and wraps the
 * content in both. The palette also goes into LocalFlowChatPalette, so composables can read colors
 * that have no Material role. Material components read the mapped scheme and flowChatTypography.
 */
package ru.bridelio.flowchat.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.text.font.FontFamily

/**
 * Resolves to the platform's default sans-serif family, not a bundled font file.
 */
val interFontFamily: FontFamily = FontFamily.SansSerif

@Composable
fun FlowChatTheme(
    mode: AppThemeMode = AppThemeMode.LIGHT,
    content: @Composable () -> Unit,
) {
    val palette = FlowChatPalettes.forMode(mode)
    // isDark picks the builder. The two mappings differ only in onPrimaryContainer, which is
    // primaryLight for dark and primaryDark for light. Roles not listed keep the builder's
    // defaults.
    val colorScheme = if (palette.isDark) {
        darkColorScheme(
            primary = palette.primary,
            onPrimary = palette.surface,
            primaryContainer = palette.hoverBg,
            onPrimaryContainer = palette.primaryLight,
            background = palette.bg,
            onBackground = palette.textDark,
            surface = palette.surface,
            onSurface = palette.textDark,
            surfaceVariant = palette.surfaceChat,
            onSurfaceVariant = palette.textMuted,
            outline = palette.border,
        )
    } else {
        lightColorScheme(
            primary = palette.primary,
            onPrimary = palette.surface,
            primaryContainer = palette.hoverBg,
            onPrimaryContainer = palette.primaryDark,
            background = palette.bg,
            onBackground = palette.textDark,
            surface = palette.surface,
            onSurface = palette.textDark,
            surfaceVariant = palette.surfaceChat,
            onSurfaceVariant = palette.textMuted,
            outline = palette.border,
        )
    }
    CompositionLocalProvider(LocalFlowChatPalette provides palette) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = flowChatTypography,
            content = content,
        )
    }
}
