/*
 * Downloads an attachment's bytes through repeated get_attachment_chunk requests of up to 256 KiB
 * each. Each request moves the offset forward by the decoded base64 bytes it received. The loop
 * stops on eof, once the offset reaches a positive reported size, or after 4096 requests, and then
 * the chunks are joined into one array.
 */
package ru.bridelio.flowchat.data

import android.util.Base64
import org.json.JSONObject

suspend fun ChatWebSocketClient.fetchAttachmentBytes(
    chatHash: String,
    messageHash: String,
    url: String,
    onProgress: ((Float) -> Unit)?,
): ByteArray {
    val ch = chatHash.trim()
    val mh = messageHash.trim()
    val pathUrl = url.trim()
    // A blank context after trimming fails before any request is sent.
    if (ch.isEmpty() || mh.isEmpty() || pathUrl.isEmpty()) throw ApiException("ws_attach", "bad_ctx", 0)

    val out = ArrayList<ByteArray>()
    var offset = 0
    var totalSize: Int? = null
    var step = 0
    while (true) {
        val resp = sendRequest(
            type = "get_attachment_chunk",
            data = JSONObject()
                .put("chat_hash", ch)
                .put("message_hash", mh)
                .put("url", pathUrl)
                .put("offset", offset)
                .put("limit", 256 * 1024),
            timeoutMs = 60_000L,
        )
        val sz = resp.optInt("size", -1)
        if (sz > 0) totalSize = sz
        val b64 = resp.optString("data_b64", "")
        val chunk = if (b64.isNotEmpty()) Base64.decode(b64, Base64.DEFAULT) else ByteArray(0)
        if (chunk.isNotEmpty()) {
            out.add(chunk)
            offset += chunk.size
        }
        if (totalSize != null && totalSize!! > 0) {
            // Progress is capped at 0.99 until the loop ends; for example, 512 KiB of 1 MiB gives
            // 0.5.
            onProgress?.invoke((offset.toFloat() / totalSize!!.toFloat()).coerceIn(0f, 0.99f))
        }
        val eof = resp.optBoolean("eof", false)
        if (eof) break
        // A non-eof response with no data would not advance the offset, so it fails instead of
        // repeating.
        if (chunk.isEmpty()) throw ApiException("ws_attach", "empty_chunk", 0)
        if (totalSize != null && offset >= totalSize!!) break
        step++
        if (step >= 4096) break // safety
    }
    onProgress?.invoke(1f)
    val full = ByteArray(out.sumOf { it.size })
    var p = 0
    for (b in out) {
        System.arraycopy(b, 0, full, p, b.size)
        p += b.size
    }
    return full
}
