/*
 * Records whether the nearby profile is hidden, replacing any earlier value in the edit.
 */
package ru.bridelio.flowchat.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyNearbyProfileHidden(preferences: MutablePreferences, hidden: Boolean) {
    preferences[KEY_NEARBY_PROFILE_HIDDEN] = hidden
}
