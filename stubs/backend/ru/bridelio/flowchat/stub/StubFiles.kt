// Stand-in (see FlowChatStubServer.kt): file uploads over the binary DVeProto wires, as
// ChatWebSocketClient.uploadEncryptedFileBytes sends them on stream 3: FILE_BEGIN (id, size, chunk
// size, count, flags, name, mime, sha256), FILE_CHUNK (id, index, bytes) in order, FILE_RESUME,
// FILE_END (id, sha256), each answered with FILE_ACK (id, status, last stored index); after END
// the app JSON {type:"dve_file_uploaded",transfer_id,ok,url}. Stored files are served over HTTP
// at chat_file.php?id= (StubHttp) and back over the socket, like feed photos sent in a chat
// (feed_photo.php?id=): get_attachment streams FILE_BEGIN,
// one FILE_CHUNK per client ack and FILE_END; get_attachment_chunk answers base64 slices.
package ru.bridelio.flowchat.stub

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class StubFiles(private val backend: FlowChatStubServer) {
    class StoredFile(val id: String, val ownerHash: String, val name: String, val mime: String, val bytes: ByteArray)

    private class Upload(
        val id: ByteArray,
        val size: Long,
        val chunkSize: Int,
        val total: Int,
        val name: String,
        val mime: String,
        val sha256: ByteArray?,
    ) {
        val data = ByteArrayOutputStream()
        var lastOk = -1
    }

    private class Download(val id: ByteArray, val file: StoredFile, val conn: StubWebSocket.Connection) {
        val total = ((file.bytes.size + CHUNK - 1) / CHUNK).coerceAtLeast(1)
        @Volatile var begun = false
    }

    /** Finished uploads by transfer id (32 hex). */
    val stored = ConcurrentHashMap<String, StoredFile>()
    private val uploads = ConcurrentHashMap<String, Upload>()
    private val downloads = ConcurrentHashMap<String, Download>()

    /** The stored file a media URL names (chat_file.php?id=...), relative or absolute. */
    fun fileFor(url: String): StoredFile? =
        Regex("chat_file\\.php\\?(?:.*&)?id=([0-9a-f]{32})").find(url)?.groupValues?.get(1)?.let(stored::get)
            // A photo uploaded through feed.php and sent in a chat as feed_photo.php?id=.
            ?: Regex("feed_photo\\.php\\?(?:.*&)?id=([0-9a-f]+)").find(url)?.groupValues?.get(1)?.let { id ->
                backend.http.feed.photos[id]?.let { (mime, bytes) -> StoredFile(id, "", "photo." + mime.substringAfter('/'), mime, bytes) }
            }

    /** get_attachment: announces a transfer of [file] to [conn]; FILE_BEGIN follows the reply. */
    internal fun startDownload(conn: StubWebSocket.Connection, file: StoredFile): JSONObject {
        val id = ByteArray(16).also(java.security.SecureRandom()::nextBytes)
        downloads[hex(id)] = Download(id, file, conn)
        return JSONObject().put("ok", true).put("transfer_id", hex(id)).put("size", file.bytes.size)
            .put("mime", file.mime).put("filename", file.name)
    }

    /** Sends FILE_BEGIN for the transfers announced to [conn] in the reply just sent. */
    internal fun afterReply(conn: StubWebSocket.Connection) {
        downloads.values.filter { it.conn === conn && !it.begun }.forEach { d ->
            d.begun = true
            val name = d.file.name.toByteArray(Charsets.UTF_8)
            val mime = d.file.mime.toByteArray(Charsets.UTF_8)
            val begin = ByteBuffer.allocate(37 + name.size + mime.size + 32).put(d.id).putLong(d.file.bytes.size.toLong())
                .putInt(CHUNK).putInt(d.total).put(1.toByte()).putShort(name.size.toShort()).put(name)
                .putShort(mime.size.toShort()).put(mime).put(MessageDigest.getInstance("SHA-256").digest(d.file.bytes)).array()
            conn.sendBin(StubDveWire.PTYPE_FILE_BEGIN, begin, StubDveWire.STREAM_FILES)
        }
    }

    /** get_attachment_chunk: up to [limit] bytes of [file] from [offset]. */
    fun slice(file: StoredFile, offset: Int, limit: Int): JSONObject {
        val from = offset.coerceIn(0, file.bytes.size)
        val to = (from + limit.coerceIn(1, CHUNK)).coerceAtMost(file.bytes.size)
        return JSONObject().put("ok", true).put("size", file.bytes.size)
            .put("data_b64", java.util.Base64.getEncoder().encodeToString(file.bytes.copyOfRange(from, to)))
            .put("eof", to >= file.bytes.size)
    }

    /** The client's ack of a download: the next chunk after its last one in order, then FILE_END. */
    private fun onDownloadAck(tid: String, p: ByteArray) {
        val d = downloads[tid] ?: return
        if (p.size < 21) return
        val status = p[16].toInt() and 0xFF
        val lastOk = ByteBuffer.wrap(p, 17, 4).int
        if (status == ACK_COMPLETE || status == ACK_ERROR) {
            downloads.remove(tid)
            return
        }
        val next = lastOk + 1
        if (next < d.total) {
            val from = next * CHUNK
            val part = d.file.bytes.copyOfRange(from, minOf(d.file.bytes.size, from + CHUNK))
            d.conn.sendBin(StubDveWire.PTYPE_FILE_CHUNK, ByteBuffer.allocate(20 + part.size).put(d.id).putInt(next).put(part).array(), StubDveWire.STREAM_FILES)
        } else {
            val end = d.id + MessageDigest.getInstance("SHA-256").digest(d.file.bytes)
            d.conn.sendBin(StubDveWire.PTYPE_FILE_END, end, StubDveWire.STREAM_FILES)
        }
    }

    internal fun onFrame(conn: StubWebSocket.Connection, frame: StubDveWire.Frame) {
        val p = frame.plain
        if (p.size < 16) return
        val id = p.copyOfRange(0, 16)
        val tid = hex(id)
        val buf = ByteBuffer.wrap(p)
        when (frame.ptype) {
            StubDveWire.PTYPE_FILE_BEGIN -> {
                val size = buf.getLong(16)
                val chunkSize = buf.getInt(24)
                val total = buf.getInt(28)
                val flags = p[32].toInt() and 0xFF
                var o = 33
                val nameLen = buf.getShort(o).toInt() and 0xFFFF; o += 2
                val name = String(p, o, nameLen, Charsets.UTF_8); o += nameLen
                val mimeLen = buf.getShort(o).toInt() and 0xFFFF; o += 2
                val mime = String(p, o, mimeLen, Charsets.UTF_8); o += mimeLen
                val sha = if (flags and 1 != 0 && p.size >= o + 32) p.copyOfRange(o, o + 32) else null
                val fits = size in 0..MAX_BYTES && chunkSize in 1..MAX_CHUNK && total == ((size + chunkSize - 1) / chunkSize).toInt().coerceAtLeast(1)
                if (!fits) return ack(conn, id, ACK_ERROR, -1)
                val existing = uploads[tid]
                if (existing != null) return ack(conn, id, ACK_RESUME, existing.lastOk)
                uploads[tid] = Upload(id, size, chunkSize, total, name.ifBlank { "file.bin" }, mime.ifBlank { "application/octet-stream" }, sha)
                ack(conn, id, ACK_OK, -1)
            }
            StubDveWire.PTYPE_FILE_CHUNK -> {
                val up = uploads[tid] ?: return ack(conn, id, ACK_ERROR, -1)
                val index = buf.getInt(16)
                val part = p.copyOfRange(20, p.size)
                when {
                    index <= up.lastOk -> ack(conn, id, ACK_OK, up.lastOk)
                    index != up.lastOk + 1 || part.size > up.chunkSize || up.data.size() + part.size > up.size ->
                        ack(conn, id, ACK_ERROR, up.lastOk)
                    else -> {
                        up.data.write(part)
                        up.lastOk = index
                        ack(conn, id, ACK_OK, index)
                    }
                }
            }
            StubDveWire.PTYPE_FILE_RESUME -> {
                val up = uploads[tid] ?: return ack(conn, id, ACK_ERROR, -1)
                ack(conn, id, ACK_RESUME, up.lastOk)
            }
            StubDveWire.PTYPE_FILE_ABORT -> {
                uploads.remove(tid)
                downloads.remove(tid)
            }
            StubDveWire.PTYPE_FILE_ACK -> onDownloadAck(tid, p)
            StubDveWire.PTYPE_FILE_END -> {
                val up = uploads.remove(tid) ?: return ack(conn, id, ACK_ERROR, -1)
                val bytes = up.data.toByteArray()
                val sha = MessageDigest.getInstance("SHA-256").digest(bytes)
                val endSha = if (p.size >= 48) p.copyOfRange(16, 48) else null
                val whole = bytes.size.toLong() == up.size && up.lastOk == up.total - 1 &&
                    sha.contentEquals(endSha) && (up.sha256 == null || sha.contentEquals(up.sha256))
                val done = JSONObject().put("type", "dve_file_uploaded").put("transfer_id", tid)
                if (!whole) {
                    ack(conn, id, ACK_ERROR, up.lastOk)
                    conn.send(done.put("ok", false).put("error", "integrity"))
                    return
                }
                stored[tid] = StoredFile(tid, conn.user.hash, up.name, up.mime, bytes)
                ack(conn, id, ACK_COMPLETE, up.lastOk)
                conn.send(done.put("ok", true).put("url", "chat_file.php?id=$tid"))
            }
        }
    }

    private fun ack(conn: StubWebSocket.Connection, id: ByteArray, status: Int, lastOk: Int) {
        val out = ByteBuffer.allocate(21).put(id).put(status.toByte()).putInt(lastOk).array()
        conn.sendBin(StubDveWire.PTYPE_FILE_ACK, out, StubDveWire.STREAM_FILES)
    }

    private companion object {
        const val ACK_OK = 0
        const val ACK_RESUME = 1
        const val ACK_COMPLETE = 2
        const val ACK_ERROR = 3
        const val MAX_BYTES = 25L * 1024 * 1024
        const val MAX_CHUNK = 1024 * 1024
        const val CHUNK = 256 * 1024

        fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    }
}
