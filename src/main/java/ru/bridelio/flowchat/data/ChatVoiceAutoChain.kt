/*
 * Finds the chat voice note or audio file that comes after a finished one and plays it.
 * flattenPlayableUnits turns the messages into one ordered queue, with each message's voice note
 * first and then its audio files. playNext then finds the ended track in that queue by playbackId,
 * decrypts the next unit into the cache and hands the local file to FeedMusicPlayer.
 */
package ru.bridelio.flowchat.data

import android.content.Context
import java.io.File
import okhttp3.OkHttpClient

/**
 * Автопереход на следующий voice/audio трек, когда текущий завершён.
 */
object ChatVoiceAutoChain {
    /**
     * One item in queue order; audio files are wrapped in a ChatVoiceAttachment so both kinds use
     * the same decryption call.
     */
    private data class PlayableUnit(
        val playbackId: String,
        val messageHash: String,
        val title: String,
        val kind: PlaybackMediaKind,
        val voice: ChatVoiceAttachment,
        val durationMs: Int,
    )

    private fun flattenPlayableUnits(messages: List<ChatMessageUi>): List<PlayableUnit> {
        val list = mutableListOf<PlayableUnit>()
        for (msg in messages) {
            val content = msg.content
            content.voice?.let { v ->
                list.add(
                    PlayableUnit(
                        playbackId = msg.messageHash,
                        messageHash = msg.messageHash,
                        title = v.caption.ifBlank { "" },
                        kind = PlaybackMediaKind.CHAT_VOICE,
                        voice = v,
                        durationMs = v.durationMs,
                    ),
                )
            }
            for (file in content.files) {
                // Only files whose MIME type starts with audio/, in any letter case, join the
                // queue; their length is not known here, so durationMs is 0.
                if (!file.mime.startsWith("audio/", ignoreCase = true)) continue
                // The id combines the message hash with the URL's hashCode, so several audio files
                // in one message get distinct ids; an ended track is matched only if its id was
                // built the same way.
                list.add(
                    PlayableUnit(
                        playbackId = "${msg.messageHash}_audio_${file.url.hashCode()}",
                        messageHash = msg.messageHash,
                        title = file.name,
                        kind = PlaybackMediaKind.CHAT_AUDIO,
                        voice = ChatVoiceAttachment(
                            url = file.url,
                            mime = file.mime,
                            iv = file.iv,
                            key = file.key,
                            durationMs = 0,
                            caption = file.name,
                        ),
                        durationMs = 0,
                    ),
                )
            }
        }
        return list
    }

    suspend fun playNext(
        context: Context,
        httpClient: OkHttpClient,
        messages: List<ChatMessageUi>,
        endedTrack: FeedMusicTrack,
        chatHash: String? = null,
    ) {
        // Tracks of any other kind never chain.
        if (endedTrack.kind != PlaybackMediaKind.CHAT_VOICE &&
            endedTrack.kind != PlaybackMediaKind.CHAT_AUDIO
        ) {
            return
        }
        val endedPlaybackId = endedTrack.playbackId.ifBlank { return }
        val flat = flattenPlayableUnits(messages)
        if (flat.isEmpty()) return
        val idx = flat.indexOfFirst { it.playbackId == endedPlaybackId }
        // There is no successor when the ended id is absent or is the last one: with three units
        // lastIndex is 2, so idx 2 returns and idx 1 plays flat[2].
        if (idx < 0 || idx >= flat.lastIndex) return
        val next = flat.subList(idx + 1, flat.size).firstOrNull() ?: return
        // Any failure in decryption or playback is caught here, so the chain simply stops.
        runCatching {
            val dir = File(context.cacheDir, if (next.kind == PlaybackMediaKind.CHAT_VOICE) "chat_voice" else "chat_audio")
            dir.mkdirs()
            val decrypted = ChatAttachmentCrypto.decryptVoiceToCacheFile(
                httpClient,
                dir,
                next.voice,
                next.messageHash,
                chatHash,
                next.playbackId,
            )
            FeedMusicPlayer.playChatDecrypted(
                playbackId = next.playbackId,
                title = next.title,
                localFilePath = decrypted.absolutePath,
                kind = next.kind,
                durationMs = next.durationMs,
            )
        }
    }
}
