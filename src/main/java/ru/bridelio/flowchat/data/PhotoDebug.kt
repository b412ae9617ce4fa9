/*
 * Formats photo and media events into one space-separated logcat line under a single tag,
 * appending only the fields that are set. Routine per-image events are dropped unless they carry
 * an error, and the log level depends on the event name or the error.
 */
package ru.bridelio.flowchat.data

import android.util.Log

/** Единый лог фото/DVE. Фильтр: adb logcat -s PHOTO_DEBUG:D */
object PhotoDebug {
    const val TAG = "PHOTO_DEBUG"

    fun event(
        name: String,
        messageHash: String = "",
        mediaId: String = "",
        transferId: String = "",
        expectedSize: Long = -1,
        receivedSize: Long = -1,
        mime: String = "",
        cachePath: String = "",
        error: String = "",
        extra: String = "",
    ) {
        // These five routine event names are logged only when they carry an error. Without one,
        // the call returns before any string is built.
        if (name == "PHOTO_BIND" ||
            name == "PHOTO_CACHE_HIT" ||
            name == "PHOTO_CACHE_MISS" ||
            name == "PHOTO_IMAGE_SOURCE" ||
            name == "PHOTO_IMAGE_SUCCESS"
        ) {
            if (error.isEmpty()) return
        }
        val sb = StringBuilder(name)
        if (messageHash.isNotEmpty()) sb.append(" message_hash=").append(messageHash)
        if (mediaId.isNotEmpty()) sb.append(" media_id=").append(shortId(mediaId))
        if (transferId.isNotEmpty()) sb.append(" transfer_id=").append(transferId)
        // Sizes default to -1 to mean unset, so a real 0 is still printed. Any negative value
        // leaves the field out.
        if (expectedSize >= 0) sb.append(" expected_size=").append(expectedSize)
        if (receivedSize >= 0) sb.append(" received_size=").append(receivedSize)
        if (mime.isNotEmpty()) sb.append(" mime=").append(mime)
        if (error.isNotEmpty()) sb.append(" error=").append(error)
        if (extra.isNotEmpty()) sb.append(' ').append(extra)
        val line = sb.toString()
        when {
            // Examples: "PHOTO_DL_FAIL" with no error goes to Log.e, "PHOTO_BIND" with error "oom"
            // also goes to Log.e, and a plain "PHOTO_SAVED" goes to Log.d.
            name.contains("ERROR") || name.contains("FAIL") || error.isNotEmpty() ->
                Log.e(TAG, line)
            else -> Log.d(TAG, line)
        }
    }

    private fun shortId(id: String): String {
        val t = id.trim()
        // A trimmed id longer than 96 characters is cut to its first 80 plus an ellipsis, so a
        // 120-character id prints as 81 characters. Ids of 96 or fewer are kept whole.
        return if (t.length > 96) t.take(80) + "…" else t
    }

    /** Логирование отдельных чанков отключено. */
    fun chunk(
        messageHash: String,
        mediaId: String,
        transferId: String,
        index: Int,
        chunkBytes: Int,
        receivedSize: Long,
        expectedSize: Long,
        totalChunks: Int,
    ) {
    }
}
