/*
 * Handles the same tap-then-load flow as the audio file handler, generalised by a
 * PlaybackMediaKind. The class captures a tap's arguments as a Function0, and
 * onChatMediaPlaybackClick chooses between pause, toggle and load. For a load,
 * loadChatMediaPlayback decrypts the attachment into a cache folder chosen by kind and starts
 * playback. CHAT_VOICE is the only kind treated specially; every other kind uses the chat_audio
 * folder and the chats_audio title. Results reach the UI only through the loading and error
 * MutableStates.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.ChatAttachmentCrypto
import ru.bridelio.flowchat.data.ChatVoiceAttachment
import ru.bridelio.flowchat.data.FeedMusicPlaybackUi
import ru.bridelio.flowchat.data.FeedMusicPlayer
import ru.bridelio.flowchat.data.PlaybackMediaKind

/**
 * Arguments are captured at construction and forwarded unchanged, so the handler sees the state
 * from when this object was built.
 */
class ChatMediaPlaybackClickLambda(
    val isPlaying: Boolean, val playback: FeedMusicPlaybackUi, val isLoaded: Boolean, val scope: CoroutineScope, val loading: MutableState<Boolean>, val error: MutableState<String?>, val context: android.content.Context, val client: okhttp3.OkHttpClient, val voice: ChatVoiceAttachment, val messageHash: String, val chatHash: String, val playbackId: String, val fileName: String, val kind: PlaybackMediaKind,
) : Function0<Any> {
    /**
     * The handler's Unit result is returned as Any to satisfy Function0<Any>.
     */
    override fun invoke(): Any = onChatMediaPlaybackClick(isPlaying, playback, isLoaded, scope, loading, error, context, client, voice, messageHash, chatHash, playbackId, fileName, kind)
}

/**
 * A tap on a voice message or audio row: pauses it while it plays, resumes it when it is the
 * player's track, and otherwise loads and plays it by [kind] ([loadChatMediaPlayback]).
 */
internal fun onChatMediaPlaybackClick(
    isPlaying: Boolean, playback: FeedMusicPlaybackUi, isLoaded: Boolean, scope: CoroutineScope, loading: MutableState<Boolean>, error: MutableState<String?>, context: Context, client: OkHttpClient, voice: ChatVoiceAttachment, messageHash: String, chatHash: String, playbackId: String, fileName: String, kind: PlaybackMediaKind,
) {
    // isPlaying takes priority over isLoaded. When isLoaded is true but there is no track, nothing
    // happens.
    when {
        isPlaying -> FeedMusicPlayer.pause()
        isLoaded -> playback.track?.let(FeedMusicPlayer::toggle)
        else -> scope.launch { loadChatMediaPlayback(loading, error, context, client, voice, messageHash, chatHash, playbackId, fileName, kind) }
    }
}

/**
 * Decrypts the voice note or audio file into the cache folder of its kind (chat_voice or
 * chat_audio, as [ru.bridelio.flowchat.data.ChatVoiceAutoChain] keeps them) and plays it.
 */
internal suspend fun loadChatMediaPlayback(
    loading: MutableState<Boolean>, error: MutableState<String?>, context: Context, client: OkHttpClient, voice: ChatVoiceAttachment, messageHash: String, chatHash: String, playbackId: String, fileName: String, kind: PlaybackMediaKind,
) {
    // loading is set before the work and cleared after it, whether the work succeeds or fails.
    // error receives the failure message, which may itself be null.
    loading.value = true
    error.value = null
    // runCatching catches every throwable from the steps below, including a failed download or
    // decryption.
    runCatching {
        // For example, CHAT_VOICE gives cacheDir/chat_voice, while CHAT_AUDIO or any other kind
        // gives cacheDir/chat_audio. mkdirs leaves an existing folder as it is.
        val cacheDir = File(context.cacheDir, if (kind == PlaybackMediaKind.CHAT_VOICE) "chat_voice" else "chat_audio").apply { mkdirs() }
        // A blank chatHash is passed as null.
        val localFile = ChatAttachmentCrypto.decryptVoiceToCacheFile(client, cacheDir, voice, messageHash, chatHash.takeIf { it.isNotBlank() }, playbackId)
        // Unlike the audio file loader, this passes the attachment's durationMs. A blank fileName
        // becomes chats_voice for voice and chats_audio otherwise.
        FeedMusicPlayer.playChatDecrypted(
            playbackId = playbackId,
            title = fileName.ifBlank { context.getString(if (kind == PlaybackMediaKind.CHAT_VOICE) R.string.chats_voice else R.string.chats_audio) },
            localFilePath = localFile.absolutePath,
            kind = kind,
            durationMs = voice.durationMs,
        )
    }.onFailure { t ->
        error.value = t.message
    }
    loading.value = false
}
