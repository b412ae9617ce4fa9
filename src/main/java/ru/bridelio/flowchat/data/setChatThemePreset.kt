/*
 * Saves the chat theme preset by its storageKey value rather than the preset object.
 */
package ru.bridelio.flowchat.data

import androidx.datastore.preferences.core.MutablePreferences
import ru.bridelio.flowchat.ui.theme.ChatThemePreset

internal fun MutablePreferences.setChatThemePreset(preset: ChatThemePreset) {
    set(KEY_CHAT_THEME, preset.storageKey)
}
