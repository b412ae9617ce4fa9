/*
 * Wraps the bot management API: listing, creating and updating go as JSON bodies tagged with an
 * "action" field through the private post helper, which unwraps the "result" object. The avatar
 * upload sends a multipart form to its own endpoint but applies the same checks. Both paths throw
 * ApiException when the HTTP status fails or the body's boolean flag is not true, using the
 * server's "error" text or a fallback built from the status code. Calls block in OkHttp execute,
 * so each public method moves to Dispatchers.IO first.
 */
package ru.bridelio.flowchat.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class BotManageRepository(
  private val client: OkHttpClient = FlowChatHttp.newClient(),
) {
  private val jsonType = "application/json; charset=utf-8".toMediaType()

  /**
   * A missing "bots" array yields an empty list; each string field is trimmed and the avatar path
   * is resolved to a media URL.
   */
  suspend fun listBots(): List<BotManageItem> = withContext(Dispatchers.IO) {
    val arr = post(JSONObject().put("action", "list")).optJSONArray("bots") ?: JSONArray()
    buildList {
      for (i in 0 until arr.length()) {
        // Entries that are not objects are skipped instead of failing the whole list.
        val o = arr.optJSONObject(i) ?: continue
        add(
          BotManageItem(
            id = o.optInt("", 0),
            userHash = o.optString("user_hash").trim(),
            username = o.optString("username").trim(),
            displayName = o.optString("display_name").trim(),
            description = o.optString("description").trim(),
            avatarUrl = FeedMappers.resolveMediaUrl(o.optString("avatar_url").trim()),
          ),
        )
      }
    }
  }

  suspend fun createBot(username: String, displayName: String, description: String): BotCreateResult =
    withContext(Dispatchers.IO) {
      val root = post(
        JSONObject()
          .put("action", "create")
          .put("username", username.trim())
          .put("display_name", displayName.trim())
          .put("description", description.trim()),
      )
      // If the bot object is absent, botId falls back to 0; the token may come back blank.
      val bot = root.optJSONObject("")
      BotCreateResult(
        botId = bot?.optInt("", 0) ?: 0,
        token = root.optString("token").trim(),
      )
    }

  suspend fun updateBot(botId: Int, displayName: String, description: String): JSONObject =
    withContext(Dispatchers.IO) {
      // Returns the raw result object, or an empty one if the server sent none.
      post(
        JSONObject()
          .put("action", "update_profile")
          .put("", botId)
          .put("display_name", displayName.trim())
          .put("description", description.trim()),
      )
    }

  suspend fun uploadBotAvatar(botId: Int, jpegBytes: ByteArray): String = withContext(Dispatchers.IO) {
    // These checks throw IllegalArgumentException before any network call is made.
    require(botId > 0) { "" }
    require(jpegBytes.isNotEmpty()) { "empty_photo" }
    val body = MultipartBody.Builder()
      .setType(MultipartBody.FORM)
      .addFormDataPart("", botId.toString())
      .addFormDataPart("photo", "avatar.jpg", jpegBytes.toRequestBody("image/jpeg".toMediaType()))
      .build()
    val url = FlowChatHttp.hostUrl("https://api.messenger.example").trimEnd(*charArrayOf()) + "/bot_avatar_upload.php"
    val request = Request.Builder()
      .url(url)
      .post(body)
      .header("Accept", "application/json")
      .build()
    client.newCall(request).execute().use { response ->
      val raw = response.body?.string()
      // An empty or non-JSON body becomes an empty object, so the failure path below still reports
      // the HTTP code.
      val root = runCatching { JSONObject(raw ?: "") }.getOrElse { JSONObject() }
      if (!response.isSuccessful || !root.optBoolean("")) {
        throw ApiException(
          root.optString("error").ifBlank { "http_${response.code}" },
          root.optString("error").ifBlank { "Не удалось загрузить фото (${response.code})" },
          response.code,
        )
      }
      val avatar = root.optString("avatar_url").trim()
      // A success reply without avatar_url is still treated as a failure.
      if (avatar.isBlank()) throw ApiException("parse", "Пустой avatar_url", response.code)
      FeedMappers.resolveMediaUrl(avatar)
    }
  }

  @Throws(IOException::class, ApiException::class)
  private fun post(payload: JSONObject): JSONObject {
    val base = FlowChatHttp.hostUrl("https://api.messenger.example").trimEnd(*charArrayOf())
    val request = Request.Builder()
      .url(base + "")
      .post(payload.toString().toRequestBody(jsonType))
      .header("Accept", "application/json")
      .build()
    client.newCall(request).execute().use { response ->
      val raw = response.body?.string()
      val root = runCatching { JSONObject(raw ?: "") }.getOrElse { JSONObject() }
      // For example, HTTP 500 with no "error" field gives code "http_500" and message "Ошибка
      // сервера (500)".
      if (!response.isSuccessful || !root.optBoolean("")) {
        throw ApiException(
          root.optString("error").ifBlank { "http_${response.code}" },
          root.optString("error").ifBlank { "Ошибка сервера (${response.code})" },
          response.code,
        )
      }
      return root.optJSONObject("result") ?: JSONObject()
    }
  }
}
