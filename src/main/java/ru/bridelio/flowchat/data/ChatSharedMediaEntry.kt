/*
 * Holds one attachment taken from a chat message: its id, source message hash, dates, kind and the
 * payload field matching that kind.
 */
package ru.bridelio.flowchat.data

data class ChatSharedMediaEntry(
    val id: String,
    val messageHash: String,
    val createdAt: String,
    val dayYmd: String = "",
    val kind: ChatSharedMediaKind,
    val photoUrl: String? = null,
    val stickerUrl: String? = null,
    val voice: ChatVoiceAttachment? = null,
    val file: ChatFileAttachment? = null,
)
