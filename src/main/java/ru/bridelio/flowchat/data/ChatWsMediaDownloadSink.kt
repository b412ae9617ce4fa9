/*
 * Receives one media transfer in pieces and assembles it into dest. onBegin sizes the file and
 * resets the counters, onChunk writes each chunk at its offset, and onEnd validates the file and
 * completes the deferred returned by await. fail and cancel end the transfer; they keep a complete
 * decodable image when they can and delete the file otherwise. The callback methods are
 * synchronized on the sink, so received and the file handle are not touched concurrently. onBegin
 * must come before any chunk, since raf stays null until then.
 */
package ru.bridelio.flowchat.data

import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import kotlinx.coroutines.CompletableDeferred

class ChatWsMediaDownloadSink(
    val transferIdHex: String,
    val dest: File,
    expectedSize: Long,
    val chatHash: String,
    val mediaId: String = "",
    val messageHash: String = "",
    declaredMime: String = "",
) {
    @Volatile
    var chunkSize: Int = 0
    @Volatile
    var totalChunks: Int = 0
    /**
     * Highest index such that chunks 0 through lastOk have all arrived; it is -1 until chunk 0 is
     * written.
     */
    @Volatile
    var lastOk: Int = -1
    /**
     * Starts from the constructor value and is replaced only when FILE_BEGIN reports a positive
     * size.
     */
    @Volatile
    var expectedSize: Long = expectedSize
        private set
    @Volatile
    var mime: String = declaredMime
        private set
    @Volatile
    var fileName: String = ""
        private set

    private val done = CompletableDeferred<File>()
    private var raf: RandomAccessFile? = null
    /**
     * Distinct chunk indices written so far, so a repeated index counts only once toward
     * totalChunks.
     */
    private val received = HashSet<Int>()

    /**
     * Once set, onBegin and onEnd return immediately and onChunk rejects further data.
     */
    @Volatile
    var cancelled = false

    fun await(): CompletableDeferred<File> = done

    @Synchronized
    fun onBegin(begin: WsDveSession.FileBegin) {
        if (cancelled) return
        if (begin.fileSize > 0L) expectedSize = begin.fileSize
        // Both values are kept at one or more. A zero chunkSize would seek every chunk to offset
        // 0, and a totalChunks of at least 1 makes onEnd require at least one chunk.
        chunkSize = begin.chunkSize.coerceAtLeast(1)
        totalChunks = begin.totalChunks.coerceAtLeast(1)
        if (begin.mime.isNotBlank()) mime = begin.mime
        fileName = begin.name
        received.clear()
        lastOk = -1
        dest.parentFile?.mkdirs()
        // Preallocates the file to the expected length so chunks that arrive out of order can be
        // written at their own offsets.
        raf = RandomAccessFile(dest, "rw").apply {
            setLength(expectedSize.coerceAtLeast(0L))
        }
        PhotoDebug.event(
            name = "PHOTO_FILE_BEGIN",
            messageHash = messageHash,
            mediaId = mediaId,
            transferId = transferIdHex,
            expectedSize = expectedSize,
            mime = mime,
            extra = "name=${begin.name} chunks=$totalChunks chunk_size=$chunkSize",
        )
    }

    @Synchronized
    fun onChunk(chunk: WsDveSession.FileChunk): Boolean {
        val file = raf
        if (cancelled || file == null) {
            PhotoDebug.event(
                name = "PHOTO_IMAGE_ERROR",
                messageHash = messageHash,
                mediaId = mediaId,
                transferId = transferIdHex,
                error = if (raf == null) "chunk before FILE_BEGIN" else "cancelled",
            )
            return false
        }
        // Out-of-range indices are dropped by returning false rather than by failing the transfer.
        if (chunk.chunkIndex < 0 || (totalChunks > 0 && chunk.chunkIndex >= totalChunks)) return false
        // A chunk may exceed chunkSize by up to 64 bytes; anything larger is rejected.
        if (chunkSize > 0 && chunk.data.size > chunkSize + 64) return false
        // Chunk i lands at i times chunkSize, computed as Long; for example, index 3 with
        // chunkSize 65536 starts at byte 196608.
        file.seek(chunk.chunkIndex.toLong() * chunkSize)
        file.write(chunk.data)
        received.add(chunk.chunkIndex)
        // Last index of the contiguous run of received chunks starting at 0.
        lastOk = received.toList().sorted().takeWhileIndexed { index, value -> value == index }.lastOrNull() ?: -1
        PhotoDebug.chunk(
            messageHash = messageHash,
            mediaId = mediaId,
            transferId = transferIdHex,
            index = chunk.chunkIndex,
            chunkBytes = chunk.data.size,
            receivedSize = dest.length(),
            expectedSize = expectedSize,
            totalChunks = totalChunks,
        )
        return true
    }

    @Synchronized
    fun onEnd(end: WsDveSession.FileEnd) {
        if (cancelled) return
        try {
            // Syncs and closes the file before measuring dest, so the length and the checksum
            // reflect every written chunk.
            raf?.fd?.sync()
            raf?.close()
            raf = null
            val exists = dest.exists()
            val size = if (exists) dest.length() else 0L
            PhotoDebug.event(
                name = "PHOTO_FILE_END",
                messageHash = messageHash,
                mediaId = mediaId,
                transferId = transferIdHex,
                expectedSize = expectedSize,
                receivedSize = size,
                mime = mime,
                cachePath = dest.absolutePath,
                extra = "exists=$exists",
            )
            // Checks run in order: non-empty file, every chunk index seen, size match, then
            // SHA-256. The last two are waived when ChatMediaSniff judges the file a decodable
            // image.
            if (!exists || size <= 0L) {
                fail(ApiException("ws_media", "empty_file", 0))
                return
            }
            if (received.size < totalChunks) {
                fail(ApiException("ws_media", "incomplete", 0))
                return
            }
            if (expectedSize > 0L && size != expectedSize) {
                if (ChatMediaSniff.isDecodableImage(dest)) {
                    PhotoDebug.event(
                        name = "PHOTO_IMAGE_ERROR",
                        messageHash = messageHash,
                        mediaId = mediaId,
                        transferId = transferIdHex,
                        expectedSize = expectedSize,
                        receivedSize = size,
                        error = "size mismatch but image decodable",
                    )
                } else {
                    fail(ApiException("ws_media", "incomplete", 0))
                    return
                }
            }
            val hash = sha256Of(dest)
            if (!hash.contentEquals(end.sha256)) {
                if (ChatMediaSniff.isDecodableImage(dest)) {
                    PhotoDebug.event(
                        name = "PHOTO_IMAGE_ERROR",
                        messageHash = messageHash,
                        mediaId = mediaId,
                        transferId = transferIdHex,
                        expectedSize = expectedSize,
                        receivedSize = size,
                        mime = mime,
                        error = "checksum mismatch, accepting decodable image",
                    )
                } else {
                    fail(ApiException("ws_media", "checksum", 0))
                    return
                }
            }
            // The mime type is resolved again against the final bytes before completion.
            mime = ChatMediaSniff.resolveMime(mime, dest)
            if (!done.isCompleted) done.complete(dest)
        } catch (e: Exception) {
            // Any exception here, including one from hashing, goes through fail, which may still
            // recover a decodable file.
            fail(e)
        }
    }

    @Synchronized
    fun fail(e: Throwable) {
        // Setting cancelled first turns later onBegin and onEnd calls into no-ops and makes
        // onChunk reject data.
        cancelled = true
        raf?.runCatching { close() }
        raf = null
        // A complete, decodable file is still handed out even though the transfer failed.
        val recoverable = dest.isFile &&
            dest.length() > 0L &&
            (expectedSize <= 0L || dest.length() == expectedSize) &&
            received.size >= totalChunks &&
            ChatMediaSniff.isDecodableImage(dest)
        if (!recoverable) {
            runCatching { dest.delete() }
        }
        // If done is already settled, it is left as it is; the outcome below applies only to the
        // first completion.
        if (done.isCompleted) return
        if (recoverable) {
            val resolvedMime = ChatMediaSniff.resolveMime(mime, dest)
            PhotoDebug.event(
                name = "PHOTO_CACHE_WRITTEN",
                messageHash = messageHash,
                mediaId = mediaId,
                transferId = transferIdHex,
                receivedSize = dest.length(),
                mime = resolvedMime,
                cachePath = dest.absolutePath,
                extra = "recovered after ${e.message}",
            )
            done.complete(dest)
        } else {
            PhotoDebug.event(
                name = "PHOTO_IMAGE_ERROR",
                messageHash = messageHash,
                mediaId = mediaId,
                transferId = transferIdHex,
                cachePath = dest.absolutePath,
                error = e.message ?: e::class.java.simpleName,
            )
            done.completeExceptionally(e)
        }
    }

    @Synchronized
    fun cancel() {
        // Goes through fail, so a fully received decodable image still completes done instead of
        // surfacing the cancellation.
        fail(ApiException("ws_media", "cancelled", 0))
    }

    companion object {
        /**
         * Streams the file in 16 KiB reads so large media are hashed without loading them whole;
         * read returns -1 at end of stream, which ends the loop.
         */
        fun sha256Of(file: File): ByteArray {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buf = ByteArray(16 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n <= 0) break
                    digest.update(buf, 0, n)
                }
            }
            return digest.digest()
        }
    }
}
