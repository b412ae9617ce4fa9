/*
 * Encrypted voice message data: media URL, MIME type, IV, key, duration and caption.
 */
package ru.bridelio.flowchat.data

data class ChatVoiceAttachment(
    val url: String,
    val mime: String,
    val iv: String,
    val key: String,
    val durationMs: Int,
    val caption: String,
)
