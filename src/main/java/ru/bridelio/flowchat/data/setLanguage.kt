/*
 * Saves the app language by its tag in a preferences edit.
 */
package ru.bridelio.flowchat.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setLanguage(language: AppLanguage) {
    set(KEY_LANGUAGE, language.tag)
}
