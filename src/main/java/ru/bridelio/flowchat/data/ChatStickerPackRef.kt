package ru.bridelio.flowchat.data

/** Ссылка на набор стикеров: имя, источник и пример пути. */
data class ChatStickerPackRef(
    val packName: String? = null,
    val source: String? = null,
    val sampleRelativePath: String? = null
)
