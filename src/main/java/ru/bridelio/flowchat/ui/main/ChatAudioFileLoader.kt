/*
 * Decrypts a chat audio attachment into the app cache and hands the file to the shared player,
 * reporting progress and failure through the two Compose states passed in.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.ChatAttachmentCrypto
import ru.bridelio.flowchat.data.ChatFileAttachment
import ru.bridelio.flowchat.data.ChatVoiceAttachment
import ru.bridelio.flowchat.data.FeedMusicPlayer
import ru.bridelio.flowchat.data.PlaybackMediaKind

internal suspend fun loadChatAudioFile(
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    context: Context,
    client: OkHttpClient,
    voice: ChatVoiceAttachment,
    messageHash: String,
    chatHash: String,
    playbackId: String,
    file: ChatFileAttachment,
) {
    // Raising loading and clearing the old error first means the UI shows progress instead of a
    // stale message.
    loading.value = true
    error.value = null
    // Any throwable from directory creation, decryption or playback is caught here, so loading is
    // reset on the last line either way.
    runCatching {
        val cacheDir = File(context.cacheDir, "chat_audio").apply { mkdirs() }
        // A blank chatHash is passed to the decryptor as null.
        val localFile = ChatAttachmentCrypto.decryptVoiceToCacheFile(
            client,
            cacheDir,
            voice,
            messageHash,
            chatHash.takeIf { it.isNotBlank() },
            playbackId,
        )
        // Duration is passed as 0, and a blank file name falls back to the chats_audio string.
        FeedMusicPlayer.playChatDecrypted(
            playbackId = playbackId,
            title = file.name.ifBlank { context.getString(R.string.chats_audio) },
            localFilePath = localFile.absolutePath,
            kind = PlaybackMediaKind.CHAT_AUDIO,
            durationMs = 0,
        )
    }.onFailure { t ->
        error.value = t.message
    }
    loading.value = false
}
