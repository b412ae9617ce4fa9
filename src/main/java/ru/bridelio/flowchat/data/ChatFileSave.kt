/*
 * Saves one attachment of a chat message to storage the user can see and reports progress from 0
 * to 1 along the way. saveMessageAttachment runs on the IO dispatcher and takes the first photo if
 * there is one, else the first file. For a file it decrypts the attachment into the cache
 * directory, and then saveToDownloads copies it into Downloads/FlowChat. On Android 10 and later
 * saveToDownloads writes through a pending MediaStore Downloads row; on older releases it writes
 * the file directly and then adds a MediaStore Files entry.
 */
package ru.bridelio.flowchat.data

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.R

object ChatFileSave {
    /**
     * Photos take priority over files when both are present, and only the first item of the chosen
     * list is saved; a message with neither throws ApiException with code chat_dl.
     */
    suspend fun saveMessageAttachment(
        context: Context,
        httpClient: OkHttpClient,
        msg: ChatMessageUi,
        chatHash: String? = null,
        onProgress: (ChatDownloadProgress) -> Unit = {},
    ): ChatSavedAttachment = withContext(Dispatchers.IO) {
        val cacheDir = context.cacheDir
        // A blank or whitespace-only chatHash becomes null, so later calls get either a trimmed
        // hash or no owner at all.
        val owner = chatHash?.trim()?.ifBlank { null }
        when {
            msg.content.photos.isNotEmpty() -> {
                val photo = msg.content.photos.first()
                onProgress(ChatDownloadProgress(photo, 0f))
                PhotoSave.downloadToGallery(
                    context,
                    httpClient,
                    msg.content.photos.first(),
                    owner,
                    msg.messageHash,
                    onProgress = { p -> onProgress(ChatDownloadProgress(msg.content.photos.first(), p)) },
                )
                onProgress(ChatDownloadProgress(photo, 1f))
                // Photos return no content Uri; the gallery string is used as the display path
                // instead.
                ChatSavedAttachment(context.getString(R.string.chats_photo), null, context.getString(R.string.chats_download_gallery), "image/*")
            }
            msg.content.files.isNotEmpty() -> {
                val attachment = msg.content.files.first()
                val label = attachment.name.ifBlank { "file" }
                onProgress(ChatDownloadProgress(label, 0f))
                // Decryption progress is scaled into 0..0.9 so the copy step has the rest of the
                // range; for example, half-decrypted (0.5) is reported as 0.45.
                val temp = ChatAttachmentCrypto.decryptFileToCacheFile(
                    httpClient,
                    cacheDir,
                    attachment,
                    msg.messageHash,
                    owner,
                ) { p ->
                    onProgress(ChatDownloadProgress(label, p * 0.9f))
                }
                // Fixed mark between decryption and the copy into Downloads, because the copy
                // reports no progress of its own.
                onProgress(ChatDownloadProgress(label, 0.92f))
                val mime = attachment.mime.ifBlank { "application/octet-stream" }
                val target = saveToDownloads(
                    context = context,
                    source = temp,
                    displayName = attachment.name,
                    mime = mime,
                )
                // Uses the path the provider reports for the saved Uri, and falls back to a
                // Downloads path built from the label.
                val displayPath = ChatDownloadOpen.queryDisplayPath(context, target)
                    ?: ChatDownloadOpen.displayPathForDownloads(label)
                onProgress(ChatDownloadProgress(label, 1f))
                ChatSavedAttachment(
                    displayName = label,
                    contentUri = target,
                    displayPath = displayPath,
                    mime = mime,
                )
            }
            else -> throw ApiException("chat_dl", "Нечего скачать", 0)
        }
    }

    /**
     * Copies source into Downloads/FlowChat under a sanitized name and returns a Uri for the new
     * item; every failure it detects surfaces as ApiException with code chat_dl.
     */
    private fun saveToDownloads(
        context: Context,
        source: File,
        displayName: String,
        mime: String,
    ): Uri {
        // Any character other than a letter, digit, underscore, dot or hyphen becomes an
        // underscore, e.g. "my report (1).pdf" becomes "my_report__1_.pdf"; an empty display name
        // falls back to the temp file's name.
        val fileName = displayName.ifBlank { source.name }.replace(Regex("[^\\w.\\-]"), "_")
        val resolver = context.contentResolver
        val mimeType = mime.ifBlank { "application/octet-stream" }
        // Android 10 and later go through MediaStore; older releases write into the public
        // Downloads folder directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                put(MediaStore.Downloads.MIME_TYPE, mimeType)
                put(MediaStore.Downloads.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/FlowChat")
                // IS_PENDING 1 hides the row from other apps while bytes are still being written,
                // and it is cleared after the copy.
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            val uri = resolver.insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)
                ?: throw ApiException("chat_dl", "Не удалось сохранить в «Загрузки»", 0)
            val out = resolver.openOutputStream(uri) ?: run {
                // Deletes the empty row so that a failed open leaves no placeholder in Downloads.
                resolver.delete(uri, null, null)
                throw ApiException("chat_dl", "Не удалось записать файл", 0)
            }
            try {
                out.use { output ->
                    source.inputStream().use { input -> input.copyTo(output) }
                }
            } catch (e: Exception) {
                // Deletes the partly written row so that a failed copy leaves no hidden entry.
                resolver.delete(uri, null, null)
                throw e
            }
            // Only IS_PENDING is sent in the update, so the other columns stay as they were
            // inserted.
            values.clear()
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            return uri
        }
        @Suppress("DEPRECATION")
        val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // Throws only when the folder is missing and cannot be created.
        if (!downloadsDir.exists() && !downloadsDir.mkdirs()) {
            throw ApiException("chat_dl", "Папка «Загрузки» недоступна", 0)
        }
        val targetDir = File(downloadsDir, "FlowChat").apply { mkdirs() }
        val target = File(targetDir, fileName)
        source.inputStream().use { input ->
            target.outputStream().use { out -> input.copyTo(out) }
        }
        // Registering the file in MediaStore makes it visible to other apps; if this lookup fails,
        // the plain file Uri is returned instead.
        val collection = runCatching {
            Uri.parse(MediaStore.Files.getContentUri("external").toString())
        }.getOrNull()
        if (collection != null) {
            @Suppress("DEPRECATION")
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DATA, target.absolutePath)
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            }
            // Returns the MediaStore Uri when the insert succeeds; a null result falls through to
            // the file Uri.
            resolver.insert(collection, values)?.let { return it }
        }
        return Uri.fromFile(target)
    }
}
