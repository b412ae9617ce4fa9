/*
 * Reads the saved session a single time through the store's one-shot read.
 */
package ru.bridelio.flowchat

import ru.bridelio.flowchat.data.SavedSession
import ru.bridelio.flowchat.data.SessionStore

internal suspend fun readBootstrapSession(sessionStore: SessionStore): SavedSession? =
    sessionStore.readSessionOnce()
