/*
 * Downloads one image and inserts it into the shared image collection as a JPEG under
 * Pictures/FlowChat. The URL is first mapped by FlowChatMedia.coilModel. A FlowChatDveImage result
 * goes through ChatAttachmentDownload, a plain String is fetched directly with OkHttp, and any
 * other model fails. Progress is reported through the optional callback as fractions between 0 and
 * 1, with fixed checkpoints at 0, 0.15, 0.95 and 1. Failures are thrown as ApiException with the
 * "photo_dl" code.
 */
package ru.bridelio.flowchat.data

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Скачивает фото и сохраняет в галерею (Pictures/FlowChat). */
object PhotoSave {
    suspend fun downloadToGallery(
        context: Context,
        httpClient: OkHttpClient,
        url: String,
        chatHash: String? = null,
        messageHash: String? = null,
        onProgress: ((Float) -> Unit)? = null,
    ) {
        // The whole body runs on Dispatchers.IO because execute() and the stream writes block. For
        // the same reason, onProgress is invoked from that IO thread.
        withContext(Dispatchers.IO) {
            onProgress?.invoke(0f)
            // Null chat and message hashes are passed to coilModel as empty strings.
            val bytes: ByteArray =
                when (val model = FlowChatMedia.coilModel(url, chatHash.orEmpty(), messageHash.orEmpty())) {
                    is FlowChatDveImage -> {
                        onProgress?.invoke(0.15f)
                        // WS-binary chat URLs are read from the file that fetchChatImageFile
                        // returns. All other DVE URLs use the byte fetch below.
                        if (FlowChatMedia.isWsBinaryChatMediaUrl(model.url)) {
                            ChatAttachmentDownload.fetchChatImageFile(
                                context,
                                model.url,
                                model.chatHash,
                                model.messageHash,
                            ).readBytes()
                        } else {
                            // Blank hashes are handed on as null rather than as empty strings.
                            val ch = model.chatHash?.takeIf { it.isNotBlank() }
                            val mh = model.messageHash?.takeIf { it.isNotBlank() }
                            // Inner progress p from 0 to 1 is mapped into 0.15 to 0.85, so p=0.5
                            // reports 0.5. If the HTTP fallback is used, the response body is read
                            // as text and passed to decodeBinaryMediaPayload, keeping only the
                            // first element of the pair.
                            ChatAttachmentDownload.fetchBytes(
                                url = model.url,
                                chatHash = ch,
                                messageHash = mh,
                                onProgress = { p -> onProgress?.invoke(0.15f + p * 0.7f) },
                                httpFallback = {
                                    val resp =
                                        httpClient.newCall(
                                            Request.Builder()
                                                .url(
                                                    FlowChatMedia.withAccessQuery(
                                                        model.url,
                                                        model.chatHash,
                                                        model.messageHash,
                                                    ),
                                                )
                                                .get()
                                                .build(),
                                        ).execute()
                                    if (!resp.isSuccessful) {
                                        resp.close()
                                        throw ApiException("photo_dl", "Ошибка загрузки", resp.code)
                                    }
                                    val payload = resp.body?.string().orEmpty()
                                    FeedDveTransport.decodeBinaryMediaPayload(payload).first
                                },
                                context = context,
                            )
                        }
                    }
                    is String -> {
                        val request =
                            Request.Builder()
                                .url(model)
                                .get()
                                .build()
                        val response = httpClient.newCall(request).execute()
                        if (!response.isSuccessful) {
                            response.close()
                            throw ApiException("photo_dl", "Ошибка загрузки", response.code)
                        }
                        val body =
                            response.body
                                ?: throw ApiException("photo_dl", "Пустой ответ", 0)
                        val length = body.contentLength()
                        // Streaming with progress happens only when there is a callback and a
                        // positive Content-Length. An unknown length (-1) or a length of 0 reads
                        // the whole body at once with no intermediate progress.
                        if (onProgress != null && length > 0) {
                            body.byteStream().use { input ->
                                val buffer = ByteArray(16 * 1024)
                                val out = ByteArrayOutputStream()
                                var read = 0L
                                while (true) {
                                    val n = input.read(buffer)
                                    // read returns -1 at end of stream, and a return of 0 is also
                                    // treated as the end.
                                    if (n <= 0) break
                                    out.write(buffer, 0, n)
                                    read += n
                                    // Progress is capped at 0.9 so it never passes the 0.95
                                    // checkpoint. Example: 8 KB read of 16 KB reports 0.5.
                                    onProgress((read.toFloat() / length.toFloat()).coerceIn(0f, 0.9f))
                                }
                                out.toByteArray()
                            }
                        } else {
                            body.bytes()
                        }
                    }
                    else -> {
                        throw ApiException("photo_dl", "Неподдерживаемый URL", 0)
                    }
                }
            onProgress?.invoke(0.95f)
            // The file name comes from the current time in milliseconds, and every save is
            // declared as image/jpeg.
            val fileName = "flowchat_${System.currentTimeMillis()}.jpg"
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                // On Android Q and later, RELATIVE_PATH places the item in Pictures/FlowChat and
                // IS_PENDING=1 keeps it unpublished until the write completes. Below Q, neither
                // column is set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/FlowChat")
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
            }
            val resolver = context.contentResolver
            val item =
                resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    ?: throw ApiException("photo_dl", "Не удалось создать файл", 0)
            try {
                // A null output stream becomes an ApiException inside the try block, so the catch
                // still deletes the inserted row.
                resolver.openOutputStream(item)?.use { it.write(bytes) }
                    ?: throw ApiException("photo_dl", "Не удалось записать файл", 0)
            } catch (e: Exception) {
                // Deletes the row so that a failed write leaves no hidden entry.
                resolver.delete(item, null, null)
                throw e
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The values are cleared first so that the update changes only IS_PENDING. Setting
                // it to 0 publishes the finished item.
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(item, values, null, null)
            }
            onProgress?.invoke(1f)
        }
    }
}
