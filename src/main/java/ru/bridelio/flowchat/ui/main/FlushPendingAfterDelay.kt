package ru.bridelio.flowchat.ui.main

import kotlinx.coroutines.delay

/** Короткая пауза перед сбросом накопленных новых сообщений. */
internal suspend fun ChatsViewModel.flushPendingAfterDelay() {
    // The pause lets messages from one burst be gathered into a single flush. Cancellation here
    // skips the flush.
    delay(16L)
    flushPendingNewMessages()
}
