/*
 * Saves the chosen theme mode by its storageValue property into the given preferences edit.
 */
package ru.bridelio.flowchat.data

import androidx.datastore.preferences.core.MutablePreferences
import ru.bridelio.flowchat.ui.theme.AppThemeMode

internal fun applyThemeMode(preferences: MutablePreferences, mode: AppThemeMode) {
    preferences[KEY_THEME] = mode.storageValue
}
