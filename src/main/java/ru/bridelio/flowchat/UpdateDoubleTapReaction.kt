/*
 * Forwards the double-tap reaction on/off choice unchanged to AppPreferences.
 */
package ru.bridelio.flowchat

import ru.bridelio.flowchat.data.AppPreferences

internal suspend fun updateDoubleTapReaction(preferences: AppPreferences, enabled: Boolean) {
    preferences.setDoubleTapReactionEnabled(enabled)
}
