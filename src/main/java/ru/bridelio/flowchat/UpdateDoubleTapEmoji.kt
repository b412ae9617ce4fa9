/*
 * Forwards the chosen double-tap reaction emoji string unchanged to AppPreferences.
 */
package ru.bridelio.flowchat

import ru.bridelio.flowchat.data.AppPreferences

internal suspend fun updateDoubleTapEmoji(preferences: AppPreferences, emoji: String) {
    preferences.setDoubleTapReactionEmoji(emoji)
}
