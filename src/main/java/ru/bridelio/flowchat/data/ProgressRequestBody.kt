/*
 * Wraps an OkHttp request body so a callback learns what fraction has been sent: the delegate
 * writes through a buffered counting sink, and each chunk reaching the real sink is reported as
 * bytes written over declared length.
 */
package ru.bridelio.flowchat.data

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

/**
 * Обёрнутый RequestBody, репортящий прогресс записи в [onProgress] (0f..1f).
 */
private class ProgressRequestBody(
    private val delegate: RequestBody,
    private val onProgress: (Float) -> Unit
) : RequestBody() {

    override fun contentType(): MediaType? = delegate.contentType()
    override fun contentLength(): Long = delegate.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        val countingSink = object : ForwardingSink(sink) {
            private var written = 0L
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                written += byteCount
                // A length of -1 means unknown, so no fractions are reported then; with total
                // 1000, chunks of 512 and 488 give 0.512 then 1.0.
                if (total > 0L) {
                    onProgress((written.toFloat() / total.toFloat()).coerceIn(0f, 1f))
                }
            }
        }
        val buffered = countingSink.buffer()
        delegate.writeTo(buffered)
        // Flushing moves the last buffered bytes through the counting sink before the final 1f,
        // which is sent even for unknown length.
        buffered.flush()
        onProgress(1f)
    }
}
