package ru.bridelio.flowchat.data

/**
 * What one music card sees of the player. The defaults describe a card whose track is not the one
 * playing.
 */
data class FeedMusicPlaybackUi(
    val isActiveForPlaybackId: Boolean = false,
    val isPlaying: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val playbackSpeed: Float = 1f,
    val track: FeedMusicTrack? = null,
)
