/*
 * Saves the selected AppThemeMode by passing it unchanged to AppPreferences, suspending for the
 * duration of that call.
 */
package ru.bridelio.flowchat

import ru.bridelio.flowchat.data.AppPreferences
import ru.bridelio.flowchat.ui.theme.AppThemeMode

internal suspend fun saveThemeMode(
            preferences: AppPreferences,
            mode: AppThemeMode
        ) {
            preferences.setThemeMode(mode)
        }
