/*
 * Forwards the chat message text scale to AppPreferences without changing it.
 */
package ru.bridelio.flowchat

import ru.bridelio.flowchat.data.AppPreferences

internal suspend fun updateChatMessageTextScale(preferences: AppPreferences, scale: Float) {
    preferences.setChatMessageTextScale(scale)
}
