/*
 * Immutable state of one chat message. ChatMessagesCache writes each of its fields to JSON and
 * reads them back, so a new field also needs entries in that cache's toJson and toMessageUi, or it
 * returns to its default after a reload.
 */
package ru.bridelio.flowchat.data

/**
 * Only the hashes, senderName, text, content, createdAt, isOutgoing and isRead have no default and
 * must be passed.
 */
data class ChatMessageUi(
    val messageHash: String,
    val senderHash: String,
    val senderName: String,
    val text: String,
    val content: ChatMessageContent,
    val createdAt: String,
    /** YYYY-MM-DD. */
    val dayYmd: String = "",
    val reactions: List<MessageReactionUi> = emptyList(),
    val replyTo: ChatReplyUi? = null,
    val uploadProgress: Float? = null,
    val isOutgoing: Boolean,
    val isRead: Boolean,
    val readAckFromViewer: Boolean = true,
    val isPending: Boolean = false,
    val clientTempId: String? = null,
    val scheduledSendAt: Long = 0L,
    val viewOnce: Boolean = false,
    /** Секунды; null = не задано. */
    val ttlSeconds: Int? = null,
    val viewedAt: String? = null,
    val isBurned: Boolean = false,
    val isSystem: Boolean = false,
    val senderAvatarUrl: String = "",
    val replyMarkup: BotReplyMarkupUi? = null,
    val sendFailed: Boolean = false,
    val isE2e: Boolean = false,
    val e2eWire: String = "",
    val transport: String = "",
    val deliveredViaNearby: Boolean = false,
)
