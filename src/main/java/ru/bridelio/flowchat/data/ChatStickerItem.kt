package ru.bridelio.flowchat.data

/** Стикер: относительный путь и URL картинки. */
data class ChatStickerItem(
    val relativePath: String,
    val url: String,
    val source: String? = null,
    val packName: String? = null,
    val addedAt: String? = null
)
