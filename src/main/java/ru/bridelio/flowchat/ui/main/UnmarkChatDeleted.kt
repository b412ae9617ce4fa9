package ru.bridelio.flowchat.ui.main

/** Новое сообщение в чате — снять с чата пометку удалённого. */
internal suspend fun ChatsViewModel.unmarkChatDeleted(chatHash: String) {
    // Only the local deleted mark for this chat hash changes.
    chatLocalPrefs.unmarkDeleted(chatHash)
}
