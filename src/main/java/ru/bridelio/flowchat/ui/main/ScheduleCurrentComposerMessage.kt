/*
 * Asks the server to send the composer text at a later time in the open chat, then reports the
 * result to the user through a snackbar in the view model state.
 */
package ru.bridelio.flowchat.ui.main

import kotlinx.coroutines.flow.update
import ru.bridelio.flowchat.data.ChatListItemUi

internal suspend fun ChatsViewModel.scheduleCurrentComposerMessage(
    openChat: ChatListItemUi,
    text: String,
    replyToHash: String?,
    sendAtEpochSec: Long,
) {
    // If ensureRealChat throws or gives null, the open chat as passed is used.
    val realChat = runCatching { ensureRealChat(openChat) }.getOrNull() ?: openChat
    // When a different chat comes back, the state's open chat is switched to it so that later
    // actions use the new hash.
    if (realChat.chatHash != openChat.chatHash) {
        _state.update { it.copy(openChat = realChat) }
    }
    // Any failure here shows the exception message, or a fixed fallback text, and leaves the
    // composer text and reply in place.
    runCatching {
        wsClient.scheduleMessageOnServer(realChat.chatHash, text, emptyList(), replyToHash, sendAtEpochSec)
    }.onSuccess { outboxSeq ->
        clearDraftForChat(realChat.chatHash)
        // On success the draft is already cleared, and the composer, reply and edit state are
        // reset.
        _state.update {
            it.copy(
                snackbar = ChatsSnackbar(message = "Отправка запланирована"),
                composeText = "",
                replyTo = null,
                editingMessage = null,
            )
        }
    }.onFailure { e ->
        _state.update { it.copy(snackbar = ChatsSnackbar(message = e.message ?: "Не удалось запланировать")) }
    }
}
