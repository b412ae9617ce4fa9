/*
 * Classifies media URLs by their parsed path and builds image-loader models and query strings for
 * them. Both URL checks reduce the URL to its path with mediaPath and match it against a suffix
 * list. coilModel uses isDveMediaUrl to wrap matching URLs in FlowChatDveImage with the trimmed
 * hashes, and returns any other URL as a trimmed string. withAccessQuery adds the dve flag and any
 * non-empty hashes as query parameters.
 */
package ru.bridelio.flowchat.data

import android.net.Uri

object FlowChatMedia {
    private val dveMediaPathSuffixes = listOf(
        "/avatar.php",
        "/feed_photo.php",
        "/group_avatar.php",
        "/chat_photo.php",
        "/chat_sticker.php",
        "/serve_photo_chat.php",
        "/photo_chat/",
        "/chat_file.php",
        "/chat_voice.php",
    )

    private val wsBinaryChatMediaSuffixes = listOf(
        "/chat_photo.php",
        "/serve_photo_chat.php",
        "/photo_chat/",
    )

    fun isDveMediaUrl(url: String): Boolean {
        val path = mediaPath(url)
        if (path.isEmpty()) return false
        // A suffix ending in "/" acts as a directory, so it also matches mid-path:
        // "/x/photo_chat/a/b.jpg" matches "/photo_chat/". A ".php" suffix must end the path.
        return dveMediaPathSuffixes.any { suffix ->
            path.endsWith(suffix) || suffix.endsWith("/") && path.contains(suffix)
        }
    }

    fun isWsBinaryChatMediaUrl(url: String): Boolean {
        val path = mediaPath(url)
        if (path.isEmpty()) return false
        return wsBinaryChatMediaSuffixes.any { suffix ->
            path.endsWith(suffix) || suffix.endsWith("/") && path.contains(suffix)
        }
    }

    fun coilModel(
        url: String,
        chatHash: String = "",
        messageHash: String = "",
    ): Any {
        val clean = url.trim()
        return if (clean.isNotEmpty() && isDveMediaUrl(clean)) {
            FlowChatDveImage(clean, chatHash.trim(), messageHash.trim())
        } else {
            clean
        }
    }

    fun withDveQuery(url: String): String =
        withAccessQuery(url)

    fun withAccessQuery(
        url: String,
        chatHash: String = "",
        messageHash: String = "",
        dveEnvelope: Boolean = true,
    ): String {
        val builder = Uri.parse(url.trim()).buildUpon()
        // appendQueryParameter adds the parameter and does not replace an existing one, so a URL
        // that already has dve=1 gets it twice.
        if (dveEnvelope) builder.appendQueryParameter("dve", "1")
        val ch = chatHash.trim()
        val mh = messageHash.trim()
        if (ch.isNotEmpty()) builder.appendQueryParameter("chat_hash", ch)
        if (mh.isNotEmpty()) builder.appendQueryParameter("message_hash", mh)
        return builder.build().toString()
    }

    private fun mediaPath(url: String): String {
        val clean = url.trim()
        if (clean.isEmpty()) return ""
        // A parse failure and a URL without a path both give "", which makes both checks return
        // false.
        return runCatching { Uri.parse(clean).path }.getOrNull().orEmpty()
    }
}
