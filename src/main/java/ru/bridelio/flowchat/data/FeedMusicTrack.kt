package ru.bridelio.flowchat.data

data class FeedMusicTrack(
    val url: String,
    val title: String,
    val postHash: String = "",
    val coverUrl: String = "",
    /** Идентификатор воспроизведения: postHash, а если он пуст — url */
    val playbackId: String = postHash.ifBlank { url },
    val kind: PlaybackMediaKind = PlaybackMediaKind.FEED,
    /** Путь к локальному файлу трека, если он есть. */
    val localFilePath: String? = null,
    val durationHintMs: Long = 0L,
)
