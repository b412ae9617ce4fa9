/*
 * Lists the chat theme presets with the keys they are stored under, their localized names and a
 * swatch brush. fromStorage turns a saved key back into a preset, and brush takes the light
 * outgoing gradient from chatBubbleColors. Changing a storageKey makes values saved under the old
 * key load as Classic.
 */
package ru.bridelio.flowchat.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.stringResource
import ru.bridelio.flowchat.R

enum class ChatThemePreset(val storageKey: String) {
    Classic("classic"),
    Aurora("aurora"),
    Sunset("sunset"),
    Ocean("ocean"),
    Forest("forest"),
    Lava("lava"),
    Neon("neon"),
    Lilac("lilac"),
    ;

    /** The preset's name as the theme settings show it. */
    val label: String
        @Composable @ReadOnlyComposable get() = stringResource(
            when (this) {
                Classic -> R.string.settings_theme_classic
                Aurora -> R.string.settings_theme_aurora
                Sunset -> R.string.settings_theme_sunset
                Ocean -> R.string.settings_theme_ocean
                Forest -> R.string.settings_theme_forest
                Lava -> R.string.settings_theme_lava
                Neon -> R.string.settings_theme_neon
                Lilac -> R.string.settings_theme_lilac
            }
        )

    /** The preset's own-message fill in the light theme, used as its swatch. */
    val brush: Brush @Composable get() = chatBubbleColors(this, false).outgoingBrush

    companion object {
        /**
         * Unlike AppThemeMode.fromStorage, this trims the input first, so " ocean " gives Ocean;
         * null or an unknown key gives Classic.
         */
        fun fromStorage(value: String?): ChatThemePreset =
            entries.firstOrNull { it.storageKey == value?.trim() } ?: Classic
    }
}
