package ru.bridelio.flowchat.data

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

class ChatWebSocketClient(private val scope: CoroutineScope) {
    private var session: SavedSession? = null

    private var dveSession: WsDveSession? = null
    private val pendingMediaDownloads = java.util.concurrent.ConcurrentHashMap<String, ChatWsMediaDownloadSink>()
    private val orphanMediaFrames = java.util.concurrent.ConcurrentHashMap<String, MutableList<WsDveSession.DecodedFrame>>()

    /**
     * Routes one decoded media frame to its sink by ptype. A frame that fails to unpack is logged
     * and dropped without an ack.
     */
    private fun applyMediaFrame(
        s: WsDveSession,
        tid: String,
        sink: ChatWsMediaDownloadSink,
        frame: WsDveSession.DecodedFrame,
    ) {
        when (frame.ptype) {
            // FILE_BEGIN
            16 -> {
                val begin = runCatching { WsDveSession.unpackFileBegin(frame.plaintext) }
                    .onFailure { e ->
                        PhotoDebug.event("PHOTO_IMAGE_ERROR", sink.messageHash, sink.mediaId, tid,
                            errorMessage = "FILE_BEGIN unpack: ${e.message}")
                    }.getOrNull() ?: return
                sink.onBegin(begin)
                // lastOk -1 acknowledges the start before any chunk has been accepted.
                ackMedia(s, begin.transferId, 0, -1)
            }
            // FILE_CHUNK
            17 -> {
                val ch = runCatching { WsDveSession.unpackFileChunk(frame.plaintext) }
                    .onFailure { e ->
                        PhotoDebug.event("PHOTO_IMAGE_ERROR", sink.messageHash, sink.mediaId, tid,
                            errorMessage = "FILE_CHUNK unpack: ${e.message}")
                    }.getOrNull() ?: return
                if (sink.onChunk(ch)) {
                    ackMedia(s, ch.transferId, 0, sink.lastOk)
                } else {
                    // A rejected chunk is answered with code 3 and the last chunk the sink
                    // accepted, not with the failed one.
                    ackMedia(s, ch.transferId, 3, sink.lastOk)
                }
            }
            // FILE_END
            18 -> {
                val end = runCatching { WsDveSession.unpackFileEnd(frame.plaintext) }
                    .onFailure { e ->
                        val rawLen = frame.plaintext.size
                        PhotoDebug.event("PHOTO_IMAGE_ERROR", sink.messageHash, sink.mediaId, tid,
                            errorMessage = "FILE_END unpack: ${e.message} size=$rawLen")
                    }.getOrNull() ?: return
                // Dropped before onEnd, so cancelMediaDownloads can no longer cancel a transfer
                // that is finishing.
                pendingMediaDownloads.remove(tid)
                sink.onEnd(end)
                ackMedia(s, end.transferId, 2, sink.lastOk)
            }
            // FILE_ABORT
            19 -> {
                // An abort is not acknowledged. The sink fails with "aborted".
                pendingMediaDownloads.remove(tid)
                sink.fail(ApiException("ws_media", "aborted", 0))
            }
            else -> Unit
        }
    }

    private fun ackMedia(s: WsDveSession, transferId: ByteArray, code: Int, lastOk: Int) {
        // A failed ack is swallowed so frame handling carries on.
        runCatching {
            sendEncryptedFrame(
                s.encryptBin(
                    20,
                    WsDveSession.packFileAck(transferId, code, lastOk),
                    stream = 3,
                )
            )
        }
    }

    fun cancelMediaDownloads(keepChatHash: String = "") {
        val keep = keepChatHash.trim()
        // Walks a copy of the entries, because entries are removed inside the loop.
        for ((tid, sink) in pendingMediaDownloads.entries.toList()) {
            // An empty or blank keepChatHash cancels every download. Otherwise only other chats'
            // downloads are cancelled, with the chat compared case-insensitively.
            if (keep.isEmpty() || !sink.chatHash.equals(keep, ignoreCase = true)) {
                pendingMediaDownloads.remove(tid)
                sink.cancel()
                runCatching {
                    dveSession?.let { s ->
                        val tidBytes = tid.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                        if (tidBytes.size == 16) {
                            sendEncryptedFrame(
                                s.encryptBin(
                                    19,
                                    WsDveSession.packFileAbort(tidBytes, 0),
                                    stream = 3,
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    suspend fun downloadChatMediaToFile(
        dest: File,
        mediaId: String,
        chatHash: String = "",
        messageHash: String = "",
    ): File = withContext(Dispatchers.IO) {
        awaitReady()
        val s = dveSession ?: throw ApiException("ws", "DVeProto session missing", 0)
        if (!s.isBinary) throw ApiException("dve", "Нужен DVeProto binary (1.1+)", 0)
        val mid = mediaId.trim()
        if (mid.isEmpty()) throw ApiException("ws_media", "bad_media", 0)
        val data = JSONObject().put("media_id", mid)
        val chat = chatHash.trim()
        val msg = messageHash.trim()
        if (chat.isNotEmpty()) data.put("chat_hash", chat)
        if (msg.isNotEmpty()) data.put("message_hash", msg)
        val resp = sendRequest("get_attachment", data, timeoutMs = 30_000L)
        if (!resp.optBoolean("ok", false)) {
            throw ApiException("ws_media", resp.optString("error", "denied"), 0)
        }
        val tidHex = resp.optString("transfer_id").trim().lowercase()
        // 32 hex characters give the 16-byte id that cancelMediaDownloads also expects.
        if (tidHex.length != 32) throw ApiException("ws_media", "bad_transfer", 0)
        val size = resp.optLong("size", 0)
        // The size is capped at 25 MiB (26,214,400 bytes). A missing or zero size is rejected.
        if (size <= 0 || size > 25L * 1024L * 1024L) {
            throw ApiException("ws_media", "bad_size", 0)
        }
        val mime = resp.optString("mime").trim()
        PhotoDebug.event(
            "PHOTO_REQUEST",
            messageHash = msg,
            mediaId = mid,
            transferId = tidHex,
            totalBytes = size,
            mime = mime,
            destPath = dest.absolutePath,
            detail = "filename=${resp.optString("filename")}",
        )
        val sink = ChatWsMediaDownloadSink(
            transferIdHex = tidHex,
            destFile = dest,
            totalSize = size,
            chatHash = chat,
            mediaId = mid,
            messageHash = msg,
            expectedMime = mime,
        )
        // The sink is registered only after the server has accepted the request.
        attachMediaSink(tidHex, sink)
        return@withContext try {
            // The whole transfer gets 120 s, while the request above has its own 30 s limit.
            withTimeout(120_000L) { sink.awaitComplete() }
        } catch (e: Throwable) {
            // A complete, decodable file on disk counts as a successful download despite the error.
            val len = dest.takeIf { it.isFile }?.length() ?: 0L
            // The file counts only if its length matches the announced size exactly and it decodes
            // as an image.
            if (len == size && dest.isFile && ChatMediaSniff.isDecodableImage(dest)) {
                val mimeResolved = ChatMediaSniff.resolveMime(mime, dest)
                PhotoDebug.event(
                    "PHOTO_CACHE_WRITTEN",
                    messageHash = msg,
                    mediaId = mid,
                    transferId = tidHex,
                    totalBytes = size,
                    writtenBytes = len,
                    mime = mimeResolved,
                    destPath = dest.absolutePath,
                    detail = "recovered after ${e.message}",
                )
                pendingMediaDownloads.remove(tidHex)
                dest
            } else {
                pendingMediaDownloads.remove(tidHex)
                orphanMediaFrames.remove(tidHex)
                sink.cancel()
                throw e
            }
        }
    }

    suspend fun downloadAttachmentBytes(
        chatHash: String,
        messageHash: String,
        url: String,
        onProgress: ((Float) -> Unit)? = null,
    ): ByteArray = withContext(Dispatchers.IO) {
        fetchAttachmentBytes(chatHash, messageHash, url, onProgress)
    }

}
