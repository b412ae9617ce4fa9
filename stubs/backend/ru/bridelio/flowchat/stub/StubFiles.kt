// Stand-in (see FlowChatStubServer.kt): file uploads over the binary DVeProto wires, as
// ChatWebSocketClient.uploadEncryptedFileBytes sends them on stream 3: FILE_BEGIN (id, size, chunk
// size, count, flags, name, mime, sha256), FILE_CHUNK (id, index, bytes) in order, FILE_RESUME,
// FILE_END (id, sha256), each answered with FILE_ACK (id, status, last stored index); after END
// the app JSON {type:"dve_file_uploaded",transfer_id,ok,url}. Stored files are served over HTTP
// at chat_file.php?id= (StubHttp).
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

    /** Finished uploads by transfer id (32 hex). */
    val stored = ConcurrentHashMap<String, StoredFile>()
    private val uploads = ConcurrentHashMap<String, Upload>()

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
            }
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

        fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    }
}
