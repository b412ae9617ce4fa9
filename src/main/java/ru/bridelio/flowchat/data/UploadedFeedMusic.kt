package ru.bridelio.flowchat.data

/** Загруженный трек ленты. */
data class UploadedFeedMusic(
    val url: String,
    val title: String,
    val coverUrl: String,
)
