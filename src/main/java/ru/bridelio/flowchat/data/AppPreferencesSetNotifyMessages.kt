/*
 * Stores whether message notifications are on in the given preferences edit.
 */
package ru.bridelio.flowchat.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyNotifyMessages(preferences: MutablePreferences, enabled: Boolean) {
    preferences[KEY_NOTIFY_MESSAGES] = enabled
}
