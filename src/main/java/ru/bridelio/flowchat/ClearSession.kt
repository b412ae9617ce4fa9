/*
 * Ends the current session by stopping feed music and the chat connection, then resetting auth and
 * clearing the session store.
 */
package ru.bridelio.flowchat

import ru.bridelio.flowchat.data.AuthRepository
import ru.bridelio.flowchat.data.ChatConnectionManager
import ru.bridelio.flowchat.data.FeedMusicPlayer
import ru.bridelio.flowchat.data.SessionStore

internal suspend fun clearSession(
    activity: MainActivity,
    authRepository: AuthRepository,
    sessionStore: SessionStore,
) {
    FeedMusicPlayer.dismiss()
    ChatConnectionManager.stop(activity)
    authRepository.resetSession()
    sessionStore.clear()
}
