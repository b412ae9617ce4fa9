/*
 * Stores the reduced motion on/off flag in the given preferences edit.
 */
package ru.bridelio.flowchat.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyReducedMotionEnabled(preferences: MutablePreferences, enabled: Boolean) {
    preferences[KEY_REDUCED_MOTION] = enabled
}
