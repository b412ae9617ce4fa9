/*
 * Forwards the call notification on/off choice unchanged to AppPreferences.
 */
package ru.bridelio.flowchat

import ru.bridelio.flowchat.data.AppPreferences

internal suspend fun updateNotifyCalls(preferences: AppPreferences, enabled: Boolean) {
    preferences.setNotifyCalls(enabled)
}
