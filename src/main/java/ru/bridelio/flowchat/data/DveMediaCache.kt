package ru.bridelio.flowchat.data

import android.content.Context
import java.io.File
import java.security.MessageDigest
import ru.bridelio.flowchat.crypto.E2eRuntime

/**
 * Disk cache for chat media keyed by the SHA-256 of the URL. Blobs are stored encrypted
 * (prefixed with [MAGIC]) when the encrypted cache is enabled, otherwise as plain bytes.
 */
object DveMediaCache {

    private fun dir(context: Context): File =
        File(context.cacheDir, "dve_media").apply { mkdirs() }

    private fun openDir(context: Context): File =
        File(context.cacheDir, "dve_media_open").apply { mkdirs() }

    /**
     * The URL is trimmed first, so URLs that differ only by surrounding whitespace share one
     * entry. The result is 64 lowercase hex characters.
     */
    fun keyHex(url: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest(url.trim().toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    fun path(context: Context, url: String): File =
        File(dir(context), keyHex(url))

    fun previewPath(context: Context, url: String): File =
        File(dir(context), "${keyHex(url)}.preview.jpg")

    fun file(context: Context, url: String): File? {
        val f = path(context, url)
        return f.takeIf { it.isFile && it.length() > 0L }
    }

    /** Temp path for [url] in the same directory as the cached file. */
    fun stagingFile(context: Context, url: String): File =
        File(dir(context), "${keyHex(url)}.part")

    /**
     * Stores the contents of [from] in the cache as [path] (replaces if present) and deletes
     * [from] unless it is the cache file itself.
     */
    fun rememberFile(context: Context, url: String, from: File, mime: String): File {
        val dest = path(context, url)
        // If the source is unreadable or empty, nothing is written, the source is kept, and the
        // path is returned even though no cache file may exist there.
        val plain = runCatching { from.readBytes() }.getOrNull()?.let { runCatching { unwrapBytes(it) }.getOrDefault(it) } ?: ByteArray(0)
        if (plain.isEmpty()) return dest
        write(context, url, plain, mime)
        // Compares canonical paths so that passing the cache file itself as the source does not
        // delete the freshly written entry.
        if (from.canonicalPath != dest.canonicalPath) from.delete()
        return dest
    }

    fun read(context: Context, url: String): ByteArray? {
        val f = file(context, url) ?: return null
        return runCatching { unwrapBytes(f.readBytes()) }.getOrNull()
    }

    /**
     * Returns a readable plaintext file: the cache file itself when stored unencrypted,
     * otherwise a decrypted copy under [openDir].
     */
    fun materialize(context: Context, url: String): File? {
        val disk = file(context, url) ?: return null
        val stored = runCatching { disk.readBytes() }.getOrNull() ?: return null
        // Decryption runs before the wrapped check, so an encrypted blob that fails to decrypt
        // yields null rather than the raw disk file.
        val plain = runCatching { unwrapBytes(stored) }.getOrNull() ?: return null
        if (!isWrapped(stored)) return disk
        val out = File(openDir(context), keyHex(url))
        // Only the length is compared. A decrypted copy of matching size is reused without
        // rewriting.
        if (out.isFile && out.length() == plain.size.toLong()) return out
        runCatching { out.writeBytes(plain) }
        return out.takeIf { it.isFile && it.length() > 0L }
    }

    fun write(context: Context, url: String, bytes: ByteArray, mime: String) {
        if (bytes.isEmpty()) return
        val dest = dir(context)
        val target = File(dest, keyHex(url))
        val tmp = File(dest, "${keyHex(url)}.part")
        runCatching {
            val stored = wrapBytes(bytes)
            tmp.writeBytes(stored)
            // This `return` exits write, so the cache file is never replaced by a short blob.
            if (!MediaIntegrity.isComplete(tmp, stored.size.toLong())) return
            MediaIntegrity.atomicRename(tmp, target)
            File(dest, "${keyHex(url)}.mime").writeText(mime)
            // Decodes the preview from plaintext, which is needed when the stored blob is
            // encrypted.
            val source = materialize(context, url) ?: target
            // Large opaque images also get a downscaled preview JPEG.
            if (bytes.size >= 400_000 && !ChatMediaSniff.needsAlpha(mime)) {
                ChatMediaSniff.writePreviewJpeg(
                    source,
                    previewPath(context, url),
                    FlowChatLegacyProfile.wallpaperDecodeSidePx,
                )
            }
            trimOldFiles(dest)
        }
    }

    private fun wrapBytes(plain: ByteArray): ByteArray =
        if (!E2eRuntime.encryptedCache) plain else MAGIC + ChatLocalEncryption.encrypt(plain)

    private fun unwrapBytes(stored: ByteArray): ByteArray {
        if (!isWrapped(stored)) return stored
        return ChatLocalEncryption.decrypt(stored.copyOfRange(MAGIC.size, stored.size))
    }

    /** Overwrites decrypted copies under [openDir] with zeros (up to 1 MiB) and deletes them. */
    fun cleanupOpenPlaintext(context: Context) {
        openDir(context).listFiles()?.forEach { f ->
            runCatching {
                if (f.isFile) {
                    // Only the first 1 MiB is zeroed. A 3 MiB file gets 1 MiB of zeros, which
                    // replaces its contents, and is then deleted.
                    f.writeBytes(ByteArray(f.length().toInt().coerceAtMost(1024 * 1024)))
                    f.delete()
                }
            }
        }
    }

    fun readValidated(context: Context, url: String): ByteArray? {
        val f = file(context, url) ?: return null
        val stored = runCatching { f.readBytes() }.getOrNull() ?: return null
        // Blobs shorter than 16 bytes are rejected before any decryption is attempted.
        if (stored.size < 16) return null
        val bytes = runCatching { unwrapBytes(stored) }.getOrNull()
        return bytes?.takeIf { it.isNotEmpty() }
    }

    private val MAGIC = byteArrayOf('F'.code.toByte(), 'C'.code.toByte(), 'E'.code.toByte(), '1'.code.toByte())

    /**
     * Data must be longer than MAGIC.size + 12 bytes to count as wrapped. Shorter data that starts
     * with MAGIC is returned as plain bytes.
     */
    private fun isWrapped(stored: ByteArray): Boolean =
        stored.size > MAGIC.size + 12 &&
            stored[0] == MAGIC[0] &&
            stored[1] == MAGIC[1] &&
            stored[2] == MAGIC[2] &&
            stored[3] == MAGIC[3]

    /** Returns the preview JPEG bytes if one exists, otherwise the full decrypted media. */
    fun readForDecode(context: Context, url: String): ByteArray? {
        val preview = previewPath(context, url)
        if (preview.isFile && preview.length() > 0L) {
            // A preview that cannot be read returns null. It does not fall back to the full media.
            return runCatching { preview.readBytes() }.getOrNull()
        }
        return read(context, url)
    }

    fun mime(context: Context, url: String): String? =
        runCatching {
            File(dir(context), "${keyHex(url)}.mime").readText().trim().takeIf { it.isNotEmpty() }
        }.getOrNull()

    private fun trimOldFiles(base: File) {
        val max = FlowChatLegacyProfile.dveMediaMaxFiles
        // Sidecar .mime files are not counted, but .part and .preview.jpg files are.
        val files = base.listFiles()?.filter { it.isFile && !it.name.endsWith(".mime") } ?: return
        if (files.size <= max) return
        // The oldest files by modification time go first. With a limit of 100 and 103 files, the 3
        // oldest are deleted.
        files.sortedBy { it.lastModified() }
            .take(files.size - max)
            .forEach {
                it.delete()
                File(base, "${it.name}.mime").delete()
            }
    }
}
