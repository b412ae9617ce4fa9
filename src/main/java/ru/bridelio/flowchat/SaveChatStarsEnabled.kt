/*
 * Saves whether chat stars are enabled by passing the flag directly to AppPreferences.
 */
package ru.bridelio.flowchat

import ru.bridelio.flowchat.data.AppPreferences

internal suspend fun saveChatStarsEnabled(
            preferences: AppPreferences,
            enabled: Boolean
        ) {
            preferences.setChatStarsEnabled(enabled)
        }
