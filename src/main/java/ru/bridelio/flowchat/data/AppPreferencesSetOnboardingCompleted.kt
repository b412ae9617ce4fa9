/*
 * Records whether onboarding is finished, as a boolean in the edit.
 */
package ru.bridelio.flowchat.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyOnboardingCompleted(preferences: MutablePreferences, done: Boolean) {
    preferences[KEY_ONBOARDING_DONE] = done
}
