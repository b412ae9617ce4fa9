/*
 * Saves the double-tap reaction emoji; blank or whitespace-only input falls back to a fixed
 * default emoji.
 */
package ru.bridelio.flowchat.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setDoubleTapReactionEmoji(emoji: String) {
    set(KEY_DOUBLE_TAP_EMOJI, if (emoji.isBlank()) "\u2764\ufe0f" else emoji)
}
