/*
 * Sorts the attachments of a list of chat messages into four categories for a shared-media view.
 * extract walks each message's photos, sticker, voice and files. It wraps each one in an entry
 * carrying the message hash and dates, and appends it to one of four lists. countByCategory turns
 * that result into per-category sizes, and the object keeps no state between calls.
 */
package ru.bridelio.flowchat.data

object ChatSharedMediaExtractor {
    fun extract(
        messages: List<ChatMessageUi>,
    ): Map<ChatSharedMediaCategory, List<ChatSharedMediaEntry>> {
        // Photos, stickers and video files all go into this list, so MEDIA mixes three kinds.
        val media = mutableListOf<ChatSharedMediaEntry>()
        val voice = mutableListOf<ChatSharedMediaEntry>()
        val music = mutableListOf<ChatSharedMediaEntry>()
        val files = mutableListOf<ChatSharedMediaEntry>()

        for (message in messages) {
            val content = message.content
            val messageHash = message.messageHash
            val createdAt = message.createdAt
            val dayYmd = message.dayYmd

            // The index keeps ids distinct when one message repeats a photo URL; hash h1, index 1
            // gives h1_p_1_ plus the URL hash.
            content.photos.forEachIndexed { index, url ->
                media += ChatSharedMediaEntry(
                    id = "${messageHash}_p_${index}_${url.hashCode()}",
                    messageHash = messageHash,
                    createdAt = createdAt,
                    dayYmd = dayYmd,
                    kind = ChatSharedMediaKind.PHOTO,
                    photoUrl = url,
                )
            }

            content.stickerUrl?.let { url ->
                media += ChatSharedMediaEntry(
                    id = "${messageHash}_s_${url.hashCode()}",
                    messageHash = messageHash,
                    createdAt = createdAt,
                    dayYmd = dayYmd,
                    kind = ChatSharedMediaKind.STICKER,
                    stickerUrl = url,
                )
            }

            // Each message carries at most one voice attachment here, so the fixed suffix yields
            // one id per message.
            content.voice?.let { voiceAttachment ->
                voice += ChatSharedMediaEntry(
                    id = "${messageHash}_voice",
                    messageHash = messageHash,
                    createdAt = createdAt,
                    dayYmd = dayYmd,
                    kind = ChatSharedMediaKind.VOICE,
                    voice = voiceAttachment,
                )
            }

            for (file in content.files) {
                val baseId = "${messageHash}_f_${file.url.hashCode()}"
                when {
                    // The prefix match ignores case, so Audio/MPEG goes to MUSIC. Anything neither
                    // audio nor video, an empty mime included, falls to FILES.
                    file.mime.startsWith("audio/", ignoreCase = true) -> {
                        music += ChatSharedMediaEntry(
                            id = "${baseId}_audio",
                            messageHash = messageHash,
                            createdAt = createdAt,
                            dayYmd = dayYmd,
                            kind = ChatSharedMediaKind.MUSIC,
                            file = file,
                        )
                    }
                    file.mime.startsWith("video/", ignoreCase = true) -> {
                        media += ChatSharedMediaEntry(
                            id = "${baseId}_video",
                            messageHash = messageHash,
                            createdAt = createdAt,
                            dayYmd = dayYmd,
                            kind = ChatSharedMediaKind.VIDEO,
                            file = file,
                        )
                    }
                    else -> {
                        files += ChatSharedMediaEntry(
                            id = baseId,
                            messageHash = messageHash,
                            createdAt = createdAt,
                            dayYmd = dayYmd,
                            kind = ChatSharedMediaKind.FILE,
                            file = file,
                        )
                    }
                }
            }
        }

        // Reversing puts items opposite to input order: for messages A then B, B's entries come
        // before A's, and within a message the last item added comes first.
        return mapOf(
            ChatSharedMediaCategory.MEDIA to media.reversed(),
            ChatSharedMediaCategory.VOICE to voice.reversed(),
            ChatSharedMediaCategory.MUSIC to music.reversed(),
            ChatSharedMediaCategory.FILES to files.reversed(),
        )
    }

    /**
     * Every category gets a key, with 0 where the map lacks one, so callers can read any category
     * without null checks.
     */
    fun countByCategory(
        map: Map<ChatSharedMediaCategory, List<ChatSharedMediaEntry>>,
    ): Map<ChatSharedMediaCategory, Int> =
        ChatSharedMediaCategory.entries.associateWith { map[it]?.size ?: 0 }
}
