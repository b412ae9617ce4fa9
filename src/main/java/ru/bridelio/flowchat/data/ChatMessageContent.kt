/*
 * Holds the parts of one chat message; every field defaults to empty or null, so a message can
 * carry any mix of text and attachments.
 */
package ru.bridelio.flowchat.data

data class ChatMessageContent(
    val text: String = "",
    val photos: List<String> = emptyList(),
    val stickerUrl: String? = null,
    val feedPostHash: String? = null,
    val voice: ChatVoiceAttachment? = null,
    val files: List<ChatFileAttachment> = emptyList(),
    val callLog: ChatCallLog? = null,
    val groupCallLog: ChatGroupCallLog? = null,
    val location: ChatLocationAttachment? = null
) {
    /**
     * Text is ignored, so a text-only or empty message gives false; any non-empty list or non-null
     * attachment gives true.
     */
    fun hasRichContent(): Boolean =
        photos.isNotEmpty() || stickerUrl != null || feedPostHash != null || voice != null || files.isNotEmpty() || callLog != null || groupCallLog != null || location != null
}
