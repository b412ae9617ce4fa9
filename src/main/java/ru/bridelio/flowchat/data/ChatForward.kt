/*
 * Turns a chat message into a forward payload and builds the text to send. buildPayload picks what
 * can be forwarded, and composeForwardedBody adds an optional attribution prefix through
 * composeBody.
 */
package ru.bridelio.flowchat.data

object ChatForward {
    fun buildPayload(message: ChatMessageUi): ChatForwardPayload? {
        val content = message.content
        // Call logs, group call logs, voice messages and stickers all return null and are never
        // forwarded.
        if (content.callLog != null || content.groupCallLog != null) return null
        if (content.voice != null) return null
        val feedHash = content.feedPostHash
        // A feed post is forwarded only as its share token, and its other content is dropped.
        if (feedHash != null) {
            return ChatForwardPayload(
                text = FeedPostShare.shareToken(feedHash),
                photoUrls = emptyList(),
            )
        }
        val stickerUrl = content.stickerUrl
        if (stickerUrl != null) return null
        val fileLines = content.files.map { file ->
            ChatFileCrypto.buildFcFileLine(
                ChatFileCrypto.fileMetaJson(
                    url = file.url,
                    name = file.name,
                    mime = file.mime,
                    size = file.size,
                    keyB64 = file.key,
                    ivB64 = file.iv,
                    gzip = file.gzip,
                ),
            )
        }
        val body = buildString {
            fileLines.forEach { line ->
                append(line)
                append('\n')
            }
            val caption = content.text.trim()
            if (caption.isNotEmpty()) {
                // Each file line ends with a newline, so this leaves a blank line before the
                // caption: files A and B with caption hi give A\nB\n\nhi, and the final trim drops
                // the trailing newline when there is no caption.
                if (isNotEmpty()) append('\n')
                append(caption)
            }
        }.trim()
        val photos = content.photos
        if (body.isEmpty() && photos.isEmpty()) return null
        return ChatForwardPayload(text = body, photoUrls = photos)
    }

    fun composeBody(text: String, asForwarded: Boolean, forwardPrefix: String): String {
        if (!asForwarded || forwardPrefix.isBlank()) return text
        // With prefix Fwd, text hi gives Fwd\n\nhi, while blank text gives just Fwd.
        return if (text.isBlank()) forwardPrefix else "$forwardPrefix\n\n$text"
    }

    fun composeForwardedBody(
        payload: ChatForwardPayload,
        senderName: String,
        showAttribution: Boolean,
        prefixFormat: String,
    ): String {
        if (!showAttribution) return payload.text
        // A blank sender shows as ?, and the name is the only argument passed to prefixFormat.
        val name = senderName.ifBlank { "?" }
        val prefix = String.format(prefixFormat, name)
        return composeBody(payload.text, true, prefix)
    }
}
