package ru.bridelio.flowchat.data

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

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

    /** The viewer's sticker collection: {ok,stickers:[{rel,url,source,pack_name,added_at}]}. */
    suspend fun listMyStickers(): List<ChatStickerItem> = stickers(stickerAction("list_my"))

    /** The shared sticker library, in the same shape as [listMyStickers]. */
    suspend fun listSharedLibraryStickers(): List<ChatStickerItem> = stickers(stickerAction("list_shared"))

    /** Adds the pack named by [ref] (pack name, source, a sample path) to the viewer's collection. */
    suspend fun addStickerPackToMyCollection(ref: ChatStickerPackRef): Boolean =
        stickerAction("add_pack", ref).optBoolean("ok")

    /** Removes the pack named by [ref] from the viewer's collection; true when the server did. */
    suspend fun removeStickerPackFromMyCollection(ref: ChatStickerPackRef): Boolean =
        stickerAction("remove_pack", ref).optBoolean("ok")

    /** Imports the Telegram pack [packName] into the viewer's collection; the number of stickers added. */
    suspend fun importTelegramStickerPack(packName: String): Int =
        stickerAction("import_telegram", ChatStickerPackRef(packName, "telegram")).optInt("added")

    private fun stickers(root: JSONObject): List<ChatStickerItem> {
        val arr = root.optJSONArray("stickers") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val rel = o.optString("rel").trim()
            // Without a path there is nothing to send as [sticker:rel].
            if (rel.isEmpty()) return@mapNotNull null
            ChatStickerItem(
                relativePath = rel,
                url = o.optString("url").trim().ifEmpty { ChatMessageParser.stickerUrlFromRel(rel) },
                source = o.optString("source").trim().ifEmpty { null },
                packName = o.optString("pack_name").trim().ifEmpty { null },
                addedAt = o.optString("added_at").trim().ifEmpty { null },
            )
        }
    }

    /** Posts {action,pack_name,source,sample_rel} to chat_stickers.php; throws unless {ok:true}. */
    private suspend fun stickerAction(action: String, ref: ChatStickerPackRef? = null): JSONObject =
        withContext(Dispatchers.IO) {
            val payload = JSONObject().put("action", action)
            if (ref != null) {
                payload.put("pack_name", ref.packName ?: "")
                    .put("source", ref.source ?: "")
                    .put("sample_rel", ref.sampleRelativePath ?: "")
            }
            val request = Request.Builder()
                .url("${FlowChatHttp.apiBaseUrl}/chat_stickers.php")
                .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            val raw = httpClient.newCall(request).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) throw FeedRepository.httpError(resp.code, text)
                text
            }
            val root = runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
            if (!root.optBoolean("ok")) {
                val err = root.optString("error").trim()
                throw ApiException(err.ifEmpty { "stickers" }, err.ifEmpty { "Не удалось загрузить стикеры" }, 0)
            }
            root
        }
}
