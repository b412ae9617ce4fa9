package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.DisposableEffectResult
import ru.bridelio.flowchat.data.FeedMusicPlayer
import ru.bridelio.flowchat.data.PlaybackMediaKind

/**
 * DisposableEffect cleanup that stops chat-only playback when the room leaves.
 */
class ChatRoomScreenDisposable : DisposableEffectResult {
    override fun dispose() {
        // Dropped first, so ending playback cannot call back into a disposed screen.
        FeedMusicPlayer.setOnPlaybackEndedListener(null)

        // Chat playback must not keep running once the chat room leaves the composition.
        val kind = FeedMusicPlayer.state.value.track?.kind
        if (kind == PlaybackMediaKind.CHAT_VOICE || kind == PlaybackMediaKind.CHAT_AUDIO) {
            FeedMusicPlayer.pause()
        }
    }
}
