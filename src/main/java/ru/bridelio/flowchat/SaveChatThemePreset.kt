/*
 * Saves the chosen ChatThemePreset by passing it unchanged to AppPreferences, suspending for the
 * duration of that write.
 */
package ru.bridelio.flowchat

import ru.bridelio.flowchat.data.AppPreferences
import ru.bridelio.flowchat.ui.theme.ChatThemePreset

internal suspend fun saveChatThemePreset(
            preferences: AppPreferences,
            preset: ChatThemePreset
        ) {
            preferences.setChatThemePreset(preset)
        }
