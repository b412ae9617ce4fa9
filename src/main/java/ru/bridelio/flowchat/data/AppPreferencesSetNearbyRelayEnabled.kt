/*
 * Stores the nearby relay on/off flag in the given preferences edit.
 */
package ru.bridelio.flowchat.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyNearbyRelayEnabled(preferences: MutablePreferences, enabled: Boolean) {
    preferences[KEY_NEARBY_RELAY] = enabled
}
