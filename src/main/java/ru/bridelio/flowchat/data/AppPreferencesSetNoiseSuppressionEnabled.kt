/*
 * Stores the noise suppression on/off flag in the given preferences edit.
 */
package ru.bridelio.flowchat.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyNoiseSuppressionEnabled(preferences: MutablePreferences, enabled: Boolean) {
    preferences[KEY_NOISE_SUPPRESSION] = enabled
}
