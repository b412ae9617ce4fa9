/*
 * Saves the selected AppLanguage by passing it unchanged to AppPreferences, suspending for the
 * duration of that call.
 */
package ru.bridelio.flowchat

import ru.bridelio.flowchat.data.AppLanguage
import ru.bridelio.flowchat.data.AppPreferences

internal suspend fun saveLanguage(
            preferences: AppPreferences,
            language: AppLanguage
        ) {
            preferences.setLanguage(language)
        }
