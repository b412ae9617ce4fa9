package ru.bridelio.flowchat.data

/** Загруженное голосовое сообщение: адрес, ключ и IV в Base64. */
data class UploadedVoice(
    val url: String,
    val keyB64: String,
    val ivB64: String,
)
