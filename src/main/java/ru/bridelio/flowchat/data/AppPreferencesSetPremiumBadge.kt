/*
 * Saves the premium badge style and emoji, and always writes the style.
 */
package ru.bridelio.flowchat.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyPremiumBadge(
    preferences: MutablePreferences,
    style: String,
    emoji: String,
) {
    preferences[KEY_PREMIUM_BADGE_STYLE] = style
    // A blank emoji removes the key; otherwise at most the first 8 chars are stored.
    if (emoji.isBlank()) preferences.remove(KEY_PREMIUM_BADGE_EMOJI)
    else preferences[KEY_PREMIUM_BADGE_EMOJI] = emoji.take(8)
}
