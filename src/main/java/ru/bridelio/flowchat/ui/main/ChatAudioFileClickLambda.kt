/*
 * Wraps a tap on a chat audio file as a zero-argument function object. The class captures every
 * input of the tap, and its invoke forwards them to onChatAudioFileClick. When loading is needed,
 * that function hands the work to loadChatAudioFile in the captured coroutine scope.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.data.ChatFileAttachment
import ru.bridelio.flowchat.data.ChatVoiceAttachment
import ru.bridelio.flowchat.data.FeedMusicPlaybackUi
import ru.bridelio.flowchat.data.FeedMusicPlayer

/**
 * Fields are fixed when the object is built, so a tap acts on the isPlaying and isLoaded values
 * captured then, not on the player's current state.
 */
class ChatAudioFileClickLambda(
    val isPlaying: Boolean, val playback: FeedMusicPlaybackUi, val isLoaded: Boolean, val scope: CoroutineScope, val loading: MutableState<Boolean>, val error: MutableState<String?>, val context: android.content.Context, val client: okhttp3.OkHttpClient, val voice: ChatVoiceAttachment, val messageHash: String, val chatHash: String, val playbackId: String, val file: ChatFileAttachment,
) : Function0<Any> {
    /**
     * The handler returns Unit, which is returned here as Any so the class fits Function0<Any>.
     */
    override fun invoke(): Any = onChatAudioFileClick(isPlaying, playback, isLoaded, scope, loading, error, context, client, voice, messageHash, chatHash, playbackId, file)
}

/**
 * A tap on an audio file's row: pauses it while it plays, resumes it when it is the player's
 * track, and otherwise downloads, decrypts and plays it ([loadChatAudioFile]).
 */
internal fun onChatAudioFileClick(
    isPlaying: Boolean, playback: FeedMusicPlaybackUi, isLoaded: Boolean, scope: CoroutineScope, loading: MutableState<Boolean>, error: MutableState<String?>, context: Context, client: OkHttpClient, voice: ChatVoiceAttachment, messageHash: String, chatHash: String, playbackId: String, file: ChatFileAttachment,
) {
    // The order matters: isPlaying is checked before isLoaded, so a track that is both loaded and
    // playing is paused, not toggled.
    when {
        isPlaying -> FeedMusicPlayer.pause()
        // If isLoaded is true but playback.track is null, the tap does nothing.
        isLoaded -> playback.track?.let(FeedMusicPlayer::toggle)
        else -> scope.launch { loadChatAudioFile(loading, error, context, client, voice, messageHash, chatHash, playbackId, file) }
    }
}
