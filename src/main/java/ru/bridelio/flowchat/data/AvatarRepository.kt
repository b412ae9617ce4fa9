package ru.bridelio.flowchat.data

import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The signed-in account's own avatar on avatar.php, the script that also serves it: a multipart
 * POST with the photo sets it, action delete removes it.
 */
class AvatarRepository(
    private val client: OkHttpClient = FlowChatHttp.newClient(),
) {
    private val replyAdapter = FlowChatHttp.moshi.adapter(AvatarActionResponse::class.java)

    /** Returns the new avatar's absolute URL. */
    suspend fun uploadAvatar(jpegBytes: ByteArray): String = withContext(Dispatchers.IO) {
        require(jpegBytes.isNotEmpty()) { "empty_photo" }
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("action", "upload")
            .addFormDataPart("photo", "avatar.jpg", jpegBytes.toRequestBody("image/jpeg".toMediaType()))
            .build()
        val raw = post(body, "Не удалось загрузить фото")
        val avatar = JSONObject(raw).optString("avatar_url").trim()
        if (avatar.isEmpty()) throw ApiException("parse", "Пустой avatar_url", 200)
        // A relative URL such as "avatar.php?u=…" is taken relative to the API base.
        URI("${FlowChatHttp.apiBaseUrl}/").resolve(avatar).toString()
    }

    suspend fun deleteAvatar() {
        withContext(Dispatchers.IO) {
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("action", "delete")
                .build()
            post(body, "Не удалось удалить фото")
        }
    }

    /** Returns the raw reply once its "ok" is true; otherwise throws ApiException. */
    private fun post(body: RequestBody, failure: String): String {
        val request = Request.Builder()
            .url("${FlowChatHttp.apiBaseUrl}/avatar.php")
            .post(body)
            .header("Accept", "application/json")
            .build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            val reply = runCatching { replyAdapter.fromJson(raw) }.getOrNull()
            if (!response.isSuccessful || reply?.ok != true) {
                val error = reply?.error?.takeIf { it.isNotBlank() }
                throw ApiException(error ?: "http_${response.code}", "$failure (${error ?: response.code})", response.code)
            }
            return raw
        }
    }
}
