/*
 * Writes the double-tap reaction on/off flag into a preferences edit.
 */
package ru.bridelio.flowchat.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setDoubleTapReactionEnabled(enabled: Boolean) {
    set(KEY_DOUBLE_TAP_REACTION, enabled)
}
