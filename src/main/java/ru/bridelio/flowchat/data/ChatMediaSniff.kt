package ru.bridelio.flowchat.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Size
import java.io.File

/** Image type and size checks on downloaded media, by the file's leading bytes. */
object ChatMediaSniff {
    private const val OCTET_STREAM = "application/octet-stream"

    /** The image type the leading bytes announce, or application/octet-stream. */
    fun mimeOf(bytes: ByteArray): String {
        fun at(i: Int) = if (i < bytes.size) bytes[i].toInt() and 0xFF else -1
        fun ascii(from: Int, text: String) = text.indices.all { at(from + it) == text[it].code }
        return when {
            at(0) == 0xFF && at(1) == 0xD8 && at(2) == 0xFF -> "image/jpeg"
            at(0) == 0x89 && ascii(1, "PNG") -> "image/png"
            ascii(0, "GIF8") -> "image/gif"
            ascii(0, "RIFF") && ascii(8, "WEBP") -> "image/webp"
            ascii(4, "ftyp") && (ascii(8, "heic") || ascii(8, "heix") || ascii(8, "mif1")) -> "image/heic"
            ascii(0, "BM") -> "image/bmp"
            else -> OCTET_STREAM
        }
    }

    /** Formats that may carry transparency, which a JPEG preview or RGB_565 decode would lose. */
    fun needsAlpha(mime: String?): Boolean {
        val m = mime?.substringBefore(';')?.trim()?.lowercase().orEmpty()
        return m == "image/png" || m == "image/webp" || m == "image/gif"
    }

    /**
     * The type sniffed from the file wins when it is an image; otherwise the declared type, and
     * application/octet-stream when that is blank.
     */
    fun resolveMime(declared: String?, file: File): String {
        val sniffed = runCatching { mimeOf(readHead(file)) }.getOrDefault(OCTET_STREAM)
        if (sniffed != OCTET_STREAM) return sniffed
        return declared?.substringBefore(';')?.trim()?.ifBlank { null } ?: OCTET_STREAM
    }

    /** Pixel size of the image in [file], or null when it does not decode as an image. */
    fun bounds(file: File): Size? {
        if (!file.isFile || file.length() <= 0L) return null
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, opts)
        return if (opts.outWidth > 0 && opts.outHeight > 0) Size(opts.outWidth, opts.outHeight) else null
    }

    fun isDecodableImage(file: File): Boolean = bounds(file) != null

    /**
     * Decodes with the largest power-of-two sample size that keeps the longer side at or above
     * [maxPx], so the bitmap is never much larger than needed. Null when the file does not decode.
     */
    fun decodeSampled(file: File, maxPx: Int): Bitmap? {
        val size = bounds(file) ?: return null
        var sample = 1
        while (maxOf(size.width, size.height) / (sample * 2) >= maxPx) sample *= 2
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = if (needsAlpha(resolveMime(null, file))) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565
        }
        return BitmapFactory.decodeFile(file.absolutePath, opts)
    }

    /**
     * Writes a JPEG preview of [source] no larger than [maxSidePx] to [dest] and returns it, or
     * null when the source does not decode or the write fails. The preview is written to a temp
     * file first, so a failed write never leaves a half file under [dest].
     */
    fun writePreviewJpeg(source: File, dest: File, maxSidePx: Int = 1280): File? {
        val decoded = decodeSampled(source, maxSidePx) ?: return null
        val longer = maxOf(decoded.width, decoded.height)
        val bitmap = if (longer > maxSidePx) {
            val scale = maxSidePx.toFloat() / longer
            Bitmap.createScaledBitmap(
                decoded,
                (decoded.width * scale).toInt().coerceAtLeast(1),
                (decoded.height * scale).toInt().coerceAtLeast(1),
                true,
            ).also { if (it !== decoded) decoded.recycle() }
        } else {
            decoded
        }
        dest.parentFile?.mkdirs()
        val tmp = File(dest.parentFile, "${dest.name}.tmp")
        return try {
            val written = tmp.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            if (written && tmp.length() > 0L && (tmp.renameTo(dest) || tmp.copyTo(dest, overwrite = true).exists())) dest else null
        } finally {
            bitmap.recycle()
            tmp.delete()
        }
    }

    private fun readHead(file: File): ByteArray =
        file.inputStream().use { input ->
            val buf = ByteArray(16)
            val n = input.read(buf)
            if (n <= 0) ByteArray(0) else buf.copyOf(n)
        }
}
