/*
 * Immutable snapshot of the feed music player: the current track, playback progress and speed, and
 * fullscreen and navigation flags.
 */
package ru.bridelio.flowchat.data

data class FeedMusicPlayerState(
    val track: FeedMusicTrack? = null,
    val isPlaying: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val playbackSpeed: Float = 1f,
    val showFullscreen: Boolean = false,
    val hasPrevious: Boolean = false,
    /** Идёт переключение на другой трек */
    val switchingTrack: Boolean = false,
)
