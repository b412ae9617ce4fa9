package ru.bridelio.flowchat.data

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Uploads media picked on the device; the server answers with the stored file's URL. */
class ChatMediaUpload(private val httpClient: OkHttpClient) {
    /**
     * Sends the image at [uri] as multipart field "photo" with action "upload_photo" to feed.php
     * and returns the URL from {ok,url}. A failed status, ok other than true or a blank url throw
     * ApiException.
     */
    suspend fun uploadPhoto(context: Context, uri: Uri): String = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw ApiException("photo_read", "Не удалось прочитать фото", 0)
        if (bytes.isEmpty()) throw ApiException("photo_read", "Не удалось прочитать фото", 0)
        val mime = resolver.getType(uri)?.takeIf { it.startsWith("image/") } ?: ChatMediaSniff.mimeOf(bytes)
        val ext = mime.substringAfter('/', "jpg").replace("jpeg", "jpg")
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("action", "upload_photo")
            .addFormDataPart("photo", "photo.$ext", bytes.toRequestBody(mime.toMediaTypeOrNull()))
            .build()
        val request = Request.Builder().url("${FlowChatHttp.apiBaseUrl}/feed.php").post(body).build()
        val raw = httpClient.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw FeedRepository.httpError(resp.code, text)
            text
        }
        val r = FeedJsonParser.parseUploadPhoto(raw)
        if (r.error != null || r.ok != true) {
            throw ApiException(r.error ?: "photo_upload", r.error ?: "Не удалось загрузить фото", 0)
        }
        r.url?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw ApiException("photo_upload", "Не удалось загрузить фото", 0)
    }
}
