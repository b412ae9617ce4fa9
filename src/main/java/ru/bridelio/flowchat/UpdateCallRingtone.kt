/*
 * Forwards the call ringtone on/off choice unchanged to AppPreferences.
 */
package ru.bridelio.flowchat

import ru.bridelio.flowchat.data.AppPreferences

internal suspend fun updateCallRingtone(preferences: AppPreferences, enabled: Boolean) {
    preferences.setCallRingtoneEnabled(enabled)
}
