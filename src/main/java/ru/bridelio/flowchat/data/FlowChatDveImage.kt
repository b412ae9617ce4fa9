package ru.bridelio.flowchat.data

/**
 * Coil model for media served through the DVE paths (see FlowChatMedia.isDveMediaUrl). The hashes
 * give the server the chat and message the media belongs to; they stay empty for feed media.
 */
data class FlowChatDveImage(
    val url: String,
    val chatHash: String = "",
    val messageHash: String = "",
)
