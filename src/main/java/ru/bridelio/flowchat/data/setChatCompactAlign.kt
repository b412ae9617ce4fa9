/*
 * Writes the compact chat alignment flag into a preferences edit.
 */
package ru.bridelio.flowchat.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setChatCompactAlign(enabled: Boolean) {
    set(KEY_CHAT_COMPACT_ALIGN, enabled)
}
