package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.data.ChatFileAttachment
import ru.bridelio.flowchat.data.ChatVoiceAttachment
import ru.bridelio.flowchat.data.FeedMusicPlaybackUi

/**
 * Holds everything the audio-file click needs. The loading and error states are shared objects, so
 * updates reach whoever observes them.
 */
class ChatAudioFileClickLambda(
    val isPlaying: Boolean, val playback: FeedMusicPlaybackUi, val isLoaded: Boolean, val scope: CoroutineScope, val loading: MutableState<Boolean>, val error: MutableState<String?>, val context: android.content.Context, val client: okhttp3.OkHttpClient, val voice: ChatVoiceAttachment, val messageHash: String, val chatHash: String, val playbackId: String, val file: ChatFileAttachment,
) : Function0<Any> {
    /**
     * Forwards every captured field, in declaration order, to onChatAudioFileClick.
     */
    override fun invoke(): Any = onChatAudioFileClick(isPlaying, playback, isLoaded, scope, loading, error, context, client, voice, messageHash, chatHash, playbackId, file)
}
