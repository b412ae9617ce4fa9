/*
 * Downloads encrypted chat attachments over HTTP, decrypts them with AES-GCM and stores the
 * plaintext in a cache directory. fetchCiphertext builds an authorized GET request and passes it
 * as a lambda to ChatAttachmentDownload.fetchBytes. decryptAesGcm tries NativeChatCrypto first and
 * falls back to a per-thread JCA cipher. The two cache methods chain download and decryption under
 * a per-path Mutex from fileLock, write a ".part" file and then rename it, and reuse any existing
 * non-empty output without touching the network.
 */
package ru.bridelio.flowchat.data

import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request

object ChatAttachmentCrypto {
    private const val GCM_TAG_BITS = 128

    /**
     * Cipher objects are not safe to share between threads, so each thread gets its own; init in
     * decryptAesGcm resets it on every call.
     */
    private val decryptCipher = ThreadLocal.withInitial {
        Cipher.getInstance("AES/GCM/NoPadding")
    }

    /** Один мьютекс на файл — повторные [decryptFileToCacheFile] ждут, а не пишут файл одновременно. */
    private val fileLocks = ConcurrentHashMap<String, Mutex>()

    /**
     * Every caller with the same path gets the same Mutex. Entries are never removed, so the map
     * gains one entry for each distinct path.
     */
    fun fileLock(key: String): Mutex = fileLocks.getOrPut(key) { Mutex() }

    /** Скачать зашифрованные байты вложения. */
    suspend fun fetchCiphertext(
        httpClient: OkHttpClient,
        url: String,
        chatHash: String? = null,
        messageHash: String? = null,
        onDownloadProgress: ((Float) -> Unit)? = null,
    ): ByteArray = withContext(Dispatchers.IO) {
        ChatAttachmentDownload.fetchBytes(
            url,
            chatHash,
            messageHash,
            onDownloadProgress,
            {
                val request = Request.Builder()
                    .url(FlowChatMedia.withAccessQuery(url.trim(), chatHash ?: "", messageHash ?: ""))
                    .get()
                    .build()
                httpClient.newCall(request).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        // Any non-2xx status becomes an ApiException that carries the HTTP code.
                        throw ApiException("chat_attach", "Не удалось загрузить (${resp.code})", resp.code)
                    }
                    val body = resp.body ?: throw ApiException("chat_attach", "Пустой ответ", 0)
                    val contentLength = body.contentLength()
                    // Without a callback or a positive Content-Length, the body is read in one go
                    // and no progress is reported.
                    if (onDownloadProgress == null || contentLength <= 0L) {
                        body.bytes()
                    } else {
                        onDownloadProgress(0f)
                        body.byteStream().use { stream ->
                            val buffer = ByteArray(16 * 1024)
                            var total = 0L
                            val bos = ByteArrayOutputStream()
                            var read: Int
                            while (stream.read(buffer).also { read = it } > 0) {
                                bos.write(buffer, 0, read)
                                total += read.toLong()
                                // The fraction is capped at 0.95, so 1f is sent only after the
                                // stream ends. For example, 8 of 10 KB gives 0.8, and a full 10 of
                                // 10 KB still gives 0.95 until the loop exits.
                                onDownloadProgress(
                                    (total.toFloat() / contentLength.toFloat()).coerceIn(0f, 0.95f),
                                )
                            }
                            onDownloadProgress(1f)
                            bos.toByteArray()
                        }
                    }
                }
            },
        )
    }

    fun decryptAesGcm(ciphertext: ByteArray, keyB64: String, ivB64: String): ByteArray {
        val key = Base64.decode(keyB64.trim(), Base64.DEFAULT)
        val iv = Base64.decode(ivB64.trim(), Base64.DEFAULT)
        // A null result from the native path means the JCA cipher below is used instead.
        NativeChatCrypto.decryptAesGcm(ciphertext, key, iv)?.let { return it }
        val cipher = decryptCipher.get()!!
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(GCM_TAG_BITS, iv),
        )
        // doFinal checks the 128-bit tag and throws if the ciphertext, key or IV do not match.
        return cipher.doFinal(ciphertext)
    }

    suspend fun decryptVoiceToCacheFile(
        httpClient: OkHttpClient,
        cacheDir: File,
        voice: ChatVoiceAttachment,
        messageHash: String,
        chatHash: String? = null,
        cacheKey: String = messageHash,
    ): File = withContext(Dispatchers.IO) {
        // The extension comes from a case-insensitive MIME substring match. For example,
        // "audio/mpeg" gives mp3, "audio/mp4" gives m4a, and anything else gives ogg.
        val ext = when {
            voice.mime.contains("mpeg", true) -> "mp3"
            voice.mime.contains("mp4", true) -> "m4a"
            else -> "ogg"
        }
        // The name is built from cacheKey's hashCode, so repeated calls with the same key hit the
        // same cached file.
        val outFile = File(cacheDir, "voice_${cacheKey.hashCode()}.$ext")
        // An existing non-empty file is returned without downloading; the check runs under the lock.
        fileLock(outFile.absolutePath).withLock {
            if (outFile.exists() && outFile.length() > 0L) return@withLock
            val cipherBytes = fetchCiphertext(httpClient, voice.url, chatHash, messageHash)
            val tmp = File(outFile.parentFile, outFile.name + ".part")
            tmp.writeBytes(decryptAesGcm(cipherBytes, voice.key, voice.iv))
            // renameTo can fail, for example when the target already exists on some filesystems,
            // so the code falls back to copying and then deletes the temporary file.
            if (!tmp.renameTo(outFile)) {
                tmp.copyTo(outFile, overwrite = true)
                tmp.delete()
            }
        }
        outFile
    }

    suspend fun decryptFileToCacheFile(
        httpClient: OkHttpClient,
        cacheDir: File,
        file: ChatFileAttachment,
        messageHash: String,
        chatHash: String? = null,
        cacheKey: String = messageHash,
        onDownloadProgress: ((Float) -> Unit)? = null,
    ): File = withContext(Dispatchers.IO) {
        // Every character other than word characters, dot and hyphen is replaced. For example, "my
        // report (1).pdf" becomes "my_report__1_.pdf", and a blank name becomes "file".
        val safeName = file.name.ifBlank { "file" }.replace(Regex("[^\\w.\\-]"), "_")
        val outFile = File(cacheDir, "file_${cacheKey.hashCode()}_$safeName")
        val lock = fileLock(outFile.absolutePath)
        lock.withLock {
            if (outFile.exists() && outFile.length() > 0L) {
                // Cache hits still report completion so that progress UIs reach 1f.
                onDownloadProgress?.invoke(1f)
                return@withLock
            }
            val cipherBytes = fetchCiphertext(httpClient, file.url, chatHash, messageHash, onDownloadProgress)
            val plain = decryptAesGcm(cipherBytes, file.key, file.iv)
            // Пишем во временный файл и переименовываем — чтобы параллельные
            // повторные расшифровки не читали наполовину записанный файл.
            val tmp = File(outFile.parentFile, outFile.name + ".part")
            // Decompression runs when the attachment is flagged as gzip or when the plaintext
            // starts with the gzip magic bytes 0x1f 0x8b.
            if (file.gzip || (plain.size >= 2 && plain[0] == 0x1f.toByte() && plain[1] == 0x8b.toByte())) {
                GZIPInputStream(ByteArrayInputStream(plain)).use { input ->
                    tmp.outputStream().use { output -> input.copyTo(output) }
                }
            } else {
                tmp.writeBytes(plain)
            }
            // This uses the same rename-or-copy fallback as the voice path.
            if (!tmp.renameTo(outFile)) {
                tmp.copyTo(outFile, overwrite = true)
                tmp.delete()
            }
        }
        outFile
    }
}
