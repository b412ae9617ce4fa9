/*
 * Saves the current state's message list into the messages cache, keyed by the hash of the chat
 * held in the reference.
 */
package ru.bridelio.flowchat.ui.main

import kotlin.jvm.internal.Ref
import ru.bridelio.flowchat.data.ChatListItemUi

internal suspend fun ChatsViewModel.saveChatMessages(chat: Ref.ObjectRef<ChatListItemUi>) {
    val chatKey = chat.element.chatHash
    chatMessagesCache.save(chatKey, _state.value.messages)
}
