/*
 * Stores whether call notifications are on in the preferences edit.
 */
package ru.bridelio.flowchat.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyNotifyCalls(preferences: MutablePreferences, enabled: Boolean) {
    preferences[KEY_NOTIFY_CALLS] = enabled
}
