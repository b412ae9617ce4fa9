package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.data.ChatVoiceAttachment
import ru.bridelio.flowchat.data.FeedMusicPlaybackUi
import ru.bridelio.flowchat.data.PlaybackMediaKind

/**
 * Same shape as ChatAudioFileClickLambda, but carries fileName and kind instead of a
 * ChatFileAttachment.
 */
class ChatMediaPlaybackClickLambda(
    val isPlaying: Boolean, val playback: FeedMusicPlaybackUi, val isLoaded: Boolean, val scope: CoroutineScope, val loading: MutableState<Boolean>, val error: MutableState<String?>, val context: android.content.Context, val client: okhttp3.OkHttpClient, val voice: ChatVoiceAttachment, val messageHash: String, val chatHash: String, val playbackId: String, val fileName: String, val kind: PlaybackMediaKind,
) : Function0<Any> {
    /**
     * Forwards every captured field, in declaration order, to onChatMediaPlaybackClick.
     */
    override fun invoke(): Any = onChatMediaPlaybackClick(isPlaying, playback, isLoaded, scope, loading, error, context, client, voice, messageHash, chatHash, playbackId, fileName, kind)
}
