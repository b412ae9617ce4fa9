/*
 * Sends a message handed over for gateway relay to the server through the view model's socket
 * client. When the given chat hash is blank or a draft, it first creates the chat and publishes it
 * in the view model's chat list.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.ChatDraft
import ru.bridelio.flowchat.data.ChatMappers
import ru.bridelio.flowchat.transport.ble.NearbyInternetGateway

internal class NearbyForwarder(
    private val viewModel: ChatsViewModel,
) : NearbyInternetGateway.Forwarder {

    override suspend fun forwardGatewayMessage(
        chatHash: String,
        sourceUserHash: String,
        text: String,
        clientMessageId: String,
    ): Boolean {
        // If createChat throws or returns null, the trimmed blank or draft hash is kept, and the
        // check below rejects it.
        val resolvedChatHash = chatHash.trim().let { trimmed ->
            if (trimmed.isEmpty() || ChatDraft.isDraft(trimmed)) {
                // Чата ещё нет или он черновик: создаём его, добавляем в локальный список
                // и отправляем сообщение через gateway.
                val created = runCatching { viewModel.wsClient.createChat(sourceUserHash) }.getOrNull()
                if (created != null) {
                    // Puts the new chat first, drops any entry with the same hash, then re-sorts.
                    viewModel.rawChats = ChatMappers.sortChats(
                        listOf(created) + viewModel.rawChats.filter { it.chatHash != created.chatHash }
                    )
                    viewModel.publishChats()
                    created.chatHash
                } else {
                    trimmed
                }
            } else {
                trimmed
            }
        }
        // Returns false without sending when no real chat hash could be resolved.
        if (resolvedChatHash.isEmpty() || ChatDraft.isDraft(resolvedChatHash)) {
            return false
        }
        return viewModel.wsClient.sendNearbyGatewayMessage(
            chatHash = resolvedChatHash,
            originalSenderHash = sourceUserHash,
            text = text,
            clientMessageId = clientMessageId,
        )
    }
}
