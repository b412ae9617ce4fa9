package ru.bridelio.flowchat.data

/**
 * replyPreviewText trims preview and falls back to the parsed message label when it is blank.
 */
data class ChatReplyUi(
    val messageHash: String,
    val senderHash: String,
    val senderName: String,
    val preview: String,
)
