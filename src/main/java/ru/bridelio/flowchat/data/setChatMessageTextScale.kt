/*
 * Stores the message text scale as a string, clamped to 0.75–1.45, so 2.0 is saved as "1.45".
 */
package ru.bridelio.flowchat.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setChatMessageTextScale(scale: Float) {
    this[KEY_MESSAGE_TEXT_SCALE] = scale.coerceIn(0.75f, 1.45f).toString()
}
