/*
 * Loads chat images and attachments, checking what is already known about each URL first:
 * forbidden URLs and URLs recorded as not found fail at once. Images go through the disk cache,
 * then HTTP, then a WebSocket download; other attachments go through a caller-supplied HTTP
 * loader, then a WebSocket byte download. A 403 or 404 from HTTP is recorded and rethrown without
 * trying WebSocket. One lazily built OkHttpClient is shared by every HTTP image fetch.
 */
package ru.bridelio.flowchat.data

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Скачивание медиа вложений чата: сначала HTTP + DveMediaCache,
 * при сбое (кроме 403/404) — запасной путь через WebSocket.
 */
object ChatAttachmentDownload {

    private const val TAG = "ChatAttachmentDownload"

    /**
     * Volatile so that a client published under the lock is seen by threads that read it without
     * the lock.
     */
    @Volatile
    private var mediaHttp: OkHttpClient? = null

    private fun mediaHttpClient(): OkHttpClient =
        mediaHttp ?: synchronized(this) {
            // Checked again inside the lock so two racing callers cannot both build a client.
            mediaHttp ?: FlowChatHttp.newClient().also { mediaHttp = it }
        }

    /**
     * Returns a cached image file for the URL, downloading it first if needed. Blank hashes are
     * passed on as empty strings.
     */
    suspend fun fetchChatImageFile(
        context: Context,
        url: String,
        chatHash: String = "",
        messageHash: String = "",
    ): File = withContext(Dispatchers.IO) {
        val cleanUrl = url.trim()
        // An empty URL fails with status 0 and no network call.
        if (cleanUrl.isEmpty()) throw ApiException("ws_media", "bad_media", 0)
        if (FlowChatMediaAccess.isForbidden(cleanUrl)) throw ApiException("ws_media", "forbidden", 403)
        FlowChatMediaAccess.record(cleanUrl)?.let { rec ->
            if (rec.state == "NOT_FOUND") {
                throw ApiException("ws_media", "not_found", 404)
            }
        }
        val dve = FlowChatDveImage(
            url = cleanUrl,
            chatHash = chatHash.trim(),
            messageHash = messageHash.trim(),
        )
        // A cached file counts only if it is non-empty and decodes as an image; otherwise the
        // download is done again.
        DveMediaCache.materialize(context, cleanUrl)?.let { cached ->
            if (cached.length() > 0L && ChatMediaSniff.isDecodableImage(cached)) return@withContext cached
        }
        var lastErr: Throwable? = null
        try {
            return@withContext fetchImageViaHttp(context, dve)
        } catch (e: Throwable) {
            lastErr = e
            // Errors that are not ApiException map to status 0, so they fall through to the
            // WebSocket attempt.
            val statusCode = (e as? ApiException)?.httpStatus ?: 0
            if (statusCode == 403 || statusCode == 404) {
                if (statusCode > 0) FlowChatMediaAccess.noteHttpStatus(cleanUrl, statusCode)
                throw e
            }
            Log.d(TAG, "HTTP chat image failed, WS fallback: ${e.message}")
        }
        // Sticker URLs never use the WebSocket path; the HTTP error is rethrown.
        if (isChatStickerUrl(cleanUrl)) {
            throw lastErr ?: ApiException("ws_media", "offline", 0)
        }
        try {
            // The block fills a staging file for the coordinator. Any WebSocket failure, including
            // having no ready client, is only logged, and the HTTP error is thrown below instead.
            return@withContext ChatWsMediaCoordinator.cachedOrDownload(context, dve) {
                val client = ChatConnectionManager.clientOrNull()
                    ?: throw ApiException("ws_media", "offline", 0)
                if (!client.isReady) throw ApiException("ws_media", "offline", 0)
                val staging = DveMediaCache.stagingFile(context, cleanUrl)
                client.downloadChatMediaToFile(
                    staging,
                    cleanUrl,
                    dve.chatHash,
                    dve.messageHash,
                )
            }
        } catch (e: Throwable) {
            Log.d(TAG, "WS chat image failed: ${e.message}")
        }
        throw lastErr ?: ApiException("ws_media", "offline", 0)
    }

    /**
     * Sticker and WebSocket-binary URLs are read whole from the image file path. Other URLs try
     * httpFallback first, then a WebSocket byte download that reports progress through onProgress.
     */
    suspend fun fetchBytes(
        url: String,
        chatHash: String? = null,
        messageHash: String? = null,
        onProgress: ((Float) -> Unit)? = null,
        httpFallback: suspend () -> ByteArray,
        context: Context? = null,
    ): ByteArray = withContext(Dispatchers.IO) {
        val cleanUrl = url.trim()
        val ch = chatHash?.trim().orEmpty()
        val mh = messageHash?.trim().orEmpty()

        if (FlowChatMediaAccess.isForbidden(cleanUrl)) throw ApiException("ws_media", "forbidden", 403)
        FlowChatMediaAccess.record(cleanUrl)?.let { rec ->
            if (rec.state == "NOT_FOUND") {
                throw ApiException("ws_media", "not_found", 404)
            }
        }

        if (isChatStickerUrl(cleanUrl) ||
            FlowChatMedia.isWsBinaryChatMediaUrl(cleanUrl)
        ) {
            // Without a context the file path cannot run, so this reports offline.
            val ctx = context ?: throw ApiException("ws_media", "offline", 0)
            val file = fetchChatImageFile(ctx, cleanUrl, ch, mh)
            return@withContext file.readBytes()
        }

        var lastErr: Throwable? = null
        try {
            return@withContext httpFallback()
        } catch (e: Throwable) {
            lastErr = e
            val statusCode = (e as? ApiException)?.httpStatus ?: 0
            if (statusCode == 403 || statusCode == 404) {
                if (statusCode > 0) FlowChatMediaAccess.noteHttpStatus(cleanUrl, statusCode)
                throw e
            }
            Log.d(TAG, "HTTP attachment fetch failed, WS fallback: ${e.message}")
        }

        // The WebSocket download needs the URL and both hashes; if any is empty, or no client is
        // ready, the HTTP error is thrown.
        if (cleanUrl.isNotEmpty() && ch.isNotEmpty() && mh.isNotEmpty()) {
            val client = ChatConnectionManager.clientOrNull()
            if (client != null && client.isReady) {
                return@withContext client.downloadAttachmentBytes(ch, mh, cleanUrl, onProgress)
            }
        }
        throw lastErr ?: ApiException("chat_attach", "offline", 0)
    }

    /**
     * Downloads one image over HTTP into DveMediaCache, resuming from a partial staging file when
     * one exists.
     */
    private fun fetchImageViaHttp(context: Context, dve: FlowChatDveImage): File {
        DveMediaCache.materialize(context, dve.url)?.let { cached ->
            if (cached.length() > 0L && ChatMediaSniff.isDecodableImage(cached)) return cached
        }
        val httpUrl = FlowChatMedia.withAccessQuery(
            dve.url,
            dve.chatHash,
            dve.messageHash,
            false,
        )
        val partial = DveMediaCache.stagingFile(context, dve.url)
        // A 1000-byte staging file gives resumeAt 1000, so the request sends "Range: bytes=1000-".
        val resumeAt = if (partial.isFile) partial.length() else 0L
        val req = Request.Builder()
            .url(httpUrl)
            .get()
            .header("Accept", "image/jpeg,image/webp,image/png,image/*;q=0.8,*/*;q=0.1")
            .apply {
                if (resumeAt > 0L) header("Range", "bytes=$resumeAt-")
            }
            .build()
        mediaHttpClient().newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                FlowChatMediaAccess.noteHttpStatus(dve.url, resp.code)
                throw ApiException("chat_image_http", "http ${resp.code}", resp.code)
            }
            val body = resp.body ?: throw ApiException("chat_image_http", "empty", 0)
            val contentType = body.contentType()?.toString().orEmpty()
            val (bytes, mime) = if (contentType.startsWith("image/", ignoreCase = true)) {
                var data = body.bytes()
                // The saved bytes are prepended only on a 206 reply. For example, 1000 saved bytes
                // plus a 500-byte body give 1500 bytes. A 200 reply is taken as the full image.
                if (resp.code == 206 && resumeAt > 0L && partial.isFile) {
                    data = partial.readBytes() + data
                }
                // The MIME type drops parameters such as charset and defaults to image/jpeg when
                // blank.
                data to contentType.substringBefore(';').ifBlank { "image/jpeg" }
            } else {
                // A non-image content type means the body is text; FeedDveTransport decodes it
                // into bytes and a MIME type.
                FeedDveTransport.decodeBinaryMediaPayload(body.string())
            }
            if (bytes.isEmpty()) throw ApiException("chat_image_http", "empty", 0)
            DveMediaCache.write(context, dve.url, bytes, mime)
            // The staging file is removed only after the cache write succeeds, so a failed fetch
            // keeps it for the next resume.
            if (partial.exists()) partial.delete()
        }
        return DveMediaCache.file(context, dve.url)
            ?: throw ApiException("chat_image_http", "cache_miss", 0)
    }

    /**
     * Matches substrings anywhere in the lowercased URL, query included, in this order. So
     * "a.jpg?x.png" yields image/png.
     */
    fun mimeFromUrl(url: String, fallback: String = "application/octet-stream"): String {
        val lower = url.lowercase()
        return when {
            lower.contains(".webp") -> "image/webp"
            lower.contains(".png") -> "image/png"
            lower.contains(".gif") -> "image/gif"
            lower.contains(".jpg") || lower.contains(".jpeg") -> "image/jpeg"
            else -> fallback
        }
    }

    /**
     * Checks only the part before '?' for "sticker", ignoring case.
     */
    fun isChatMessagePhotoUrl(url: String): Boolean =
        FlowChatMedia.isWsBinaryChatMediaUrl(url) && !url.substringBefore('?').contains("sticker", true)

    fun isChatStickerUrl(url: String): Boolean {
        // Only the parsed path is compared, so a query string cannot make a match; a parse failure
        // gives an empty path and false.
        val path = runCatching { Uri.parse(url.trim()).path }.getOrNull().orEmpty()
        return path.endsWith("/chat_sticker.php")
    }
}
