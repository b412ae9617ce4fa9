package ru.bridelio.flowchat.data

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

class ChatWebSocketClient(
    private val scope: CoroutineScope,
) {
    private var session: SavedSession? = null
    private var dveSession: WsDveSession? = null

    private val pendingFileAck = ConcurrentHashMap<String, CompletableDeferred<WsDveSession.FileAck>>()
    private val pendingFileUpload = ConcurrentHashMap<String, CompletableDeferred<JSONObject>>()

    // Sends the blob in chunks over the encrypted session, resumes after failed chunks
    // and waits for the server's final answer with the media URL.
    suspend fun uploadEncryptedFileBytes(
        ciphertext: ByteArray,
        displayName: String,
        onProgress: (fraction: Float) -> Unit,
        mime: String,
        flagsExtra: Int,
    ): String = withContext(Dispatchers.IO) {
        awaitReady()
        val dve = dveSession ?: throw ApiException("ws", "DVeProto session missing", 0)
        if (!dve.isBinary) throw ApiException("dve", "Нужен DVeProto binary (1.1+)", 0)
        val fileId = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val tid = WsDveSession.tidHex(fileId)
        val sha = WsDveSession.sha256(ciphertext)
        val chunkLen = WS_FILE_CHUNK_BYTES
        // Ceiling division, e.g. 600 KiB gives (614400 + 262143) / 262144 = 3 chunks. An empty
        // blob still counts as one chunk, so one empty FILE_CHUNK is sent.
        val chunkCount = ((ciphertext.size + chunkLen - 1) / chunkLen).coerceAtLeast(1)
        val upDone = CompletableDeferred<JSONObject>()
        // Registered before FILE_BEGIN so the final answer is never missed, even if it arrives
        // early.
        pendingFileUpload[tid] = upDone
        onProgress(0.05f)
        sendPtype(dve, 16, WsDveSession.packFileBegin(
            fileId, ciphertext.size, chunkLen, chunkCount, displayName.ifBlank { "file.bin" },
            mime, sha, flagsExtra,
        ))
        val begin = waitAck(tid)
        if (begin.status == 3) {
            pendingFileUpload.remove(tid)
            throw ApiException("dve_file", "FILE_BEGIN rejected", 0)
        }
        var startIndex = 0
        // Status 1 with a valid lastOk means the server already holds chunks, so the upload
        // continues after the last stored one.
        if (begin.status == 1 && WsDveSession.lastOkAsIndex(begin.lastOk) >= 0) {
            startIndex = WsDveSession.lastOkAsIndex(begin.lastOk) + 1
        }
        var i = startIndex
        while (i < chunkCount) {
            var chunkOk = false
            repeat(4) { attempt ->
                if (chunkOk) return@repeat
                val from = i * chunkLen
                val to = minOf(ciphertext.size, from + chunkLen)
                val part = ciphertext.copyOfRange(from, to)
                try {
                    sendPtype(dve, 17, WsDveSession.packFileChunk(fileId, i, part))
                    val ack = waitAck(tid)
                    if (ack.status == 3) {
                        throw ApiException("dve_file", "FILE_CHUNK rejected", 0)
                    }
                    chunkOk = true
                } catch (e: Exception) {
                    // Attempt 3 is the fourth and last try. The original error is rethrown.
                    if (attempt == 3) {
                        pendingFileUpload.remove(tid)
                        throw e
                    }
                    // Ask the server for the last stored chunk and continue after it.
                    sendPtype(dve, 21, WsDveSession.packFileResume(fileId, i))
                    val res = waitAck(tid)
                    val lo = WsDveSession.lastOkAsIndex(res.lastOk)
                    if (lo >= i) {
                        // Resume says chunk lo is already stored, so the i++ below continues with
                        // lo + 1 instead of resending it.
                        i = lo
                        chunkOk = true
                    }
                }
            }
            // Chunk progress spans 0.05 to 0.95. For example, the first of 4 chunks reports 0.25 *
            // 0.9 + 0.05 = 0.275.
            onProgress((i + 1).toFloat() / chunkCount * 0.9f + 0.05f)
            i++
        }
        sendPtype(dve, 18, WsDveSession.packFileEnd(fileId, sha))
        // The final answer gets 180 s, far longer than the 25 s allowed for each ack.
        val done = withTimeout(180_000) { upDone.await() }
        pendingFileUpload.remove(tid)
        if (!done.optBoolean("ok")) {
            throw ApiException("dve_file", done.optString("error", "upload failed"), 0)
        }
        val url = done.optString("url").trim()
        if (url.isEmpty()) throw ApiException("dve_file", "Нет URL", 0)
        onProgress(1f)
        FeedMappers.resolveMediaUrl(url)        }

    private fun sendPtype(session: WsDveSession, ptype: Int, logical: ByteArray) {
        sendEncryptedFrame(session.encryptBin(ptype, logical))
    }

    private suspend fun waitAck(tid: String, timeoutMs: Long = 25_000): WsDveSession.FileAck {
        val d = CompletableDeferred<WsDveSession.FileAck>()
        pendingFileAck[tid] = d
        return withTimeout(timeoutMs) { d.await() }
    }

    companion object {
        private const val WS_FILE_CHUNK_BYTES = 256 * 1024
    }
}
