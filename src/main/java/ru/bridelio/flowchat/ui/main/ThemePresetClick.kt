/*
 * Click handler that writes its preset into the shared selectedTheme state, so composables reading
 * that state recompose.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.MutableState
import ru.bridelio.flowchat.ui.theme.ChatThemePreset

internal class ThemePresetClick(
    val preset: ChatThemePreset,
    val selectedTheme: MutableState<ChatThemePreset>,
) : () -> Unit {
    override fun invoke() {
        selectedTheme.value = preset
    }
}
