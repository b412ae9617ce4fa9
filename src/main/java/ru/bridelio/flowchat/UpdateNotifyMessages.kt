/*
 * Forwards the message notification on/off choice unchanged to AppPreferences.
 */
package ru.bridelio.flowchat

import ru.bridelio.flowchat.data.AppPreferences

internal suspend fun updateNotifyMessages(preferences: AppPreferences, enabled: Boolean) {
    preferences.setNotifyMessages(enabled)
}
