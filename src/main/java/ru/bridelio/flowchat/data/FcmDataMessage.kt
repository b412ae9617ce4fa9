/*
 * Turns the raw FCM data map into an FcmChatPush, trimming each value and rejecting payloads
 * without a chat hash.
 */
package ru.bridelio.flowchat.data

internal object FcmDataMessage {
    fun parse(data: Map<String, String>?): FcmChatPush? {
        if (data.isNullOrEmpty()) return null
        val chatHash = data["chat_hash"]?.trim().orEmpty()
        if (chatHash.isEmpty()) return null
        // Title, body, type and tag fall back to defaults when blank, while message_id,
        // sender_hash and url may stay empty.
        val title = data["title"]?.trim().orEmpty().ifBlank { "FlowChat" }
        val body = data["body"]?.trim().orEmpty().ifBlank { "Новое сообщение" }
        return FcmChatPush(
            type = data["type"]?.trim().orEmpty().ifBlank { "new_message" },
            chatHash = chatHash,
            messageId = data["message_id"]?.trim().orEmpty(),
            senderHash = data["sender_hash"]?.trim().orEmpty(),
            title = title,
            body = body,
            tag = data["tag"]?.trim().orEmpty().ifBlank { ChatPushIdentity.tag(chatHash) },
            url = data["url"]?.trim().orEmpty(),
        )
    }
}
