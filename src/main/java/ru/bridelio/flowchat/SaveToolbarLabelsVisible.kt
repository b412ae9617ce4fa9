/*
 * Saves whether toolbar labels are visible by passing the flag to AppPreferences.
 */
package ru.bridelio.flowchat

import ru.bridelio.flowchat.data.AppPreferences

internal suspend fun saveToolbarLabelsVisible(
            preferences: AppPreferences,
            visible: Boolean
        ) {
            preferences.setToolbarLabelsVisible(visible)
        }
