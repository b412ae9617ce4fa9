/*
 * Stores the nearby display name in a preferences edit, or clears the key when the text is empty.
 */
package ru.bridelio.flowchat.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyNearbyDisplayName(preferences: MutablePreferences, trimmed: String) {
    if (trimmed.isEmpty()) {
        preferences.remove(KEY_NEARBY_DISPLAY_NAME)
    } else {
        preferences[KEY_NEARBY_DISPLAY_NAME] = trimmed
    }
}
