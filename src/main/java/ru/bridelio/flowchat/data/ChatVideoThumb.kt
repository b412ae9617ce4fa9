/*
 * Creates and caches small JPEG thumbnails for chat videos in the chat_video cache directory.
 * ensure builds a key from the message hash and the attachment URL, and returns an existing
 * non-empty thumbnail if there is one. Otherwise it finds a video already downloaded into the same
 * directory and passes it to extractJpeg, which grabs a frame, shrinks it with scaleDown and
 * writes the JPEG. Nothing is downloaded here.
 */
package ru.bridelio.flowchat.data

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient

/** Миниатюры для видеофайлов в чате (кэш в каталоге chat_video). */
object ChatVideoThumb {
    /**
     * One lock for the whole object, so only one thumbnail extraction runs at a time.
     */
    private val mutex = Mutex()

    fun cacheDir(context: Context): File =
        File(context.cacheDir, "chat_video").apply { mkdirs() }

    fun cacheKey(file: ChatFileAttachment, messageHash: String): String {
        // Appends the URL's Int hash, which can be negative, to the message hash; for example "ab"
        // and 123 give "ab123".
        return "$messageHash${file.url.hashCode()}"
    }

    fun thumbFile(context: Context, cacheKey: String): File {
        val name = "thumb_${cacheKey.hashCode()}.jpg"
        return File(cacheDir(context), name)
    }

    internal fun safeFileName(file: ChatFileAttachment): String {
        val base = file.name.ifBlank { "file" }
        // Blank names become "file". Any character other than a word character, dot or hyphen
        // becomes an underscore, so "my clip (1).mp4" becomes "my_clip__1_.mp4".
        return base.replace(Regex("[^\\w.\\-]"), "_")
    }

    /**
     * Гарантирует наличие JPEG-превью: кадр берётся из уже скачанного файла в кэше,
     * если его нет — возвращает null.
     */
    suspend fun ensure(
        context: Context,
        httpClient: OkHttpClient,
        file: ChatFileAttachment,
        messageHash: String,
        chatHash: String,
    ): File? = withContext(Dispatchers.IO) {
        val key = cacheKey(file, messageHash)
        val thumb = thumbFile(context, key)
        if (thumb.isFile && thumb.length() > 0L) return@withContext thumb
        mutex.withLock {
            // Checked again inside the lock because another caller may have written the thumbnail
            // while this one waited.
            if (thumb.isFile && thumb.length() > 0L) return@withLock thumb
            // Expects the downloaded video under this name, built from the same key and sanitized
            // file name.
            val fromMain = File(cacheDir(context), "file_${key.hashCode()}_${safeFileName(file)}")
            if (fromMain.isFile && fromMain.length() > 0L) {
                extractJpeg(fromMain, thumb)
            } else {
                null
            }
        }
    }

    internal fun extractJpeg(video: File, dest: File): File? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(video.absolutePath)
            // Takes the sync frame nearest to the start; a null frame returns without creating the
            // file.
            val frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: return null
            val scaled = scaleDown(frame, maxSidePx = 480)
            // The source bitmap is recycled only when scaleDown returned a new one.
            if (scaled !== frame) {
                frame.recycle()
            }
            dest.parentFile?.mkdirs()
            FileOutputStream(dest).use { out ->
                if (!scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)) {
                    // Failed compression removes the partial file; the use block still closes the
                    // stream.
                    dest.delete()
                    return null
                }
            }
            scaled.recycle()
            if (!dest.isFile || dest.length() <= 0L) null else dest
        } catch (e: Exception) {
            // Any failure deletes whatever was written.
            dest.delete()
            null
        } finally {
            // Runs on every path; errors while releasing are ignored.
            runCatching { retriever.release() }
        }
    }

    private fun scaleDown(source: Bitmap, maxSidePx: Int): Bitmap {
        val w = source.width
        val h = source.height
        if (w <= maxSidePx && h <= maxSidePx) return source
        // 1920×1080 gives scale 0.25, so 480×270.
        val scale = maxSidePx.toFloat() / max(w, h)
        val nw = (w * scale).toInt().coerceAtLeast(1)
        // Keeps very thin frames at least one pixel wide: 4000×5 becomes 480×1.
        val nh = (h * scale).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(source, nw, nh, true)
    }
}
