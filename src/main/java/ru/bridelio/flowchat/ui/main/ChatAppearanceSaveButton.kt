/*
 * Renders a button that hands onSave the selected theme preset's storage key and a background
 * string worked out from the entered wallpaper URL and the preset list. The click reads the shared
 * state holders when it fires, not when the button is composed. The button is disabled while
 * saving is true or uploading holds true.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.bridelio.flowchat.data.ChatWallpaperPreset
import ru.bridelio.flowchat.data.ChatWallpapers
import ru.bridelio.flowchat.ui.theme.ChatThemePreset

/**
 * saving is a plain Boolean, so a change to it reaches the button only through a new instance on
 * recomposition.
 */
internal class ChatAppearanceSaveButton(
    val onSave: (String, String) -> Unit,
    val selectedTheme: MutableState<ChatThemePreset>,
    val wallpaperUrl: MutableState<String>,
    val saving: Boolean,
    val presets: MutableState<List<ChatWallpaperPreset>>,
    val uploading: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Button(
            onClick = remember(onSave, selectedTheme, wallpaperUrl) {
                {
                    // The second argument is the result of getEffectiveChatBackground, unless that
                    // result is null or equals the marker string; in those cases the trimmed raw
                    // text is sent. For example, a null result for " a.jpg " sends "a.jpg".
                    onSave(
                        selectedTheme.value.storageKey,
                        // The built-in background is saved as the trimmed URL the user entered.
                        ChatWallpapers.getEffectiveChatBackground(wallpaperUrl.value, presets.value)
                            ?.takeIf { it != "flowchat-builtin" }
                            ?: wallpaperUrl.value.trim(),
                    )
                }
            },
            enabled = !saving && !uploading.value,
        ) { saveLabel() }
    }
}
