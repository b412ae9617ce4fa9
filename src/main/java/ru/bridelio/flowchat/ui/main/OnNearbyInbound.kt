/*
 * Adds one incoming message to the cached list of the chat held in the Ref, reading and writing
 * through chatMessagesCache.
 */
package ru.bridelio.flowchat.ui.main

import kotlin.jvm.internal.Ref
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.data.ChatMessageUi

/** Добавить входящее сообщение в кэш чата, если его там ещё нет. */
internal suspend fun ChatsViewModel.appendNearbyInbound(
    targetChat: Ref.ObjectRef<ChatListItemUi>,
    incoming: ChatMessageUi,
) {
    val chatId = targetChat.element.chatHash
    val cached = chatMessagesCache.load(chatId)
    // A duplicate is any cached message whose messageHash, or whose clientTempId, equals the
    // incoming messageHash; otherwise the message is appended at the end.
    val merged =
        if (cached.any { it.messageHash == incoming.messageHash || it.clientTempId == incoming.messageHash }) {
            cached
        } else {
            cached + incoming
        }
    // The list is saved even when nothing was added.
    chatMessagesCache.save(chatId, merged)
}
