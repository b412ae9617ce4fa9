/*
 * Fetches, creates, accepts and rejects direct-message requests over HTTP, sending each call first
 * to a primary host and, if that attempt throws, repeating it against a second web host. The
 * public suspend functions move work onto the IO dispatcher and delegate to the fallback helpers,
 * which call the blocking executeGet or executePost. Listing turns the JSON reply into DmRequestUi
 * rows, while each mutation hands the parsed reply object back to its caller.
 */
package ru.bridelio.flowchat.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class DmRequestsRepository(
    private val client: OkHttpClient = FlowChatHttp.newClient(),
) {
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()
    private val primaryBase = FlowChatHttp.hostUrl("https://api.chatapp.example").trimEnd('/') + "/"
    private val webBase = FlowChatHttp.hostUrl("https://web.chatapp.example/api/").trimEnd('/') + "/"

    suspend fun listPending(): List<DmRequestUi> = withContext(Dispatchers.IO) {
        val body = getWithFallback("dm_requests.php")
        val root = JSONObject(body)
        // A reply whose flag is false or absent yields an empty list instead of an error, though a
        // body that is not JSON still throws from the constructor above.
        if (!root.optBoolean("")) return@withContext emptyList()
        val arr = root.optJSONArray("requests") ?: return@withContext emptyList()
        val out = ArrayList<DmRequestUi>()
        for (i in 0 until arr.length()) {
            // Array entries that are not JSON objects are skipped, so the result can be shorter
            // than the array.
            val row = arr.optJSONObject(i) ?: continue
            out.add(
                DmRequestUi(
                    id = row.optInt(""),
                    fromUserHash = row.optString("from_user_hash"),
                    preview = row.optString("preview"),
                    username = row.optString("username"),
                    name = row.optString("name"),
                    avatarUrl = FeedMappers.resolveMediaUrl(row.optString("avatar_url")),
                    avatarColor = row.optString("avatar_color").ifBlank { "" },
                ),
            )
        }
        out
    }

    suspend fun create(toUserHash: String, preview: String = ""): JSONObject = withContext(Dispatchers.IO) {
        postWithFallback(
            JSONObject()
                .put("action", "create")
                .put("to_user_hash", toUserHash)
                .put("preview", preview),
        )
    }

    suspend fun accept(id: Int): JSONObject = withContext(Dispatchers.IO) {
        postWithFallback(JSONObject().put("action", "accept").put("", id))
    }

    suspend fun reject(id: Int): JSONObject = withContext(Dispatchers.IO) {
        postWithFallback(JSONObject().put("action", "reject").put("", id))
    }

    // Tries the primary API host first and falls back to the web host on any failure.
    private fun getWithFallback(path: String): String =
        runCatching { executeGet(primaryBase + path) }
            .getOrElse { executeGet(webBase + path) }

    private fun postWithFallback(body: JSONObject): JSONObject {
        val raw = runCatching { executePost(primaryBase + "dm_requests.php", body) }
            .getOrElse { executePost(webBase + "dm_requests.php", body) }
        // A reply that cannot be parsed becomes an object with a false flag rather than an
        // exception.
        return runCatching { JSONObject(raw) }.getOrElse { JSONObject().put("", false) }
    }

    private fun executeGet(url: String): String {
        val req = Request.Builder().url(url).get().build()
        client.newCall(req).execute().use { res ->
            val body = res.body?.string().orEmpty()
            // A non-2xx status throws, which makes getWithFallback retry the same path on the web
            // host.
            if (!res.isSuccessful) throw IllegalStateException("http_${res.code}")
            return body
        }
    }

    private fun executePost(url: String, body: JSONObject): String {
        val req = Request.Builder()
            .url(url)
            .post(body.toString().toRequestBody(jsonMedia))
            .build()
        // The status is not checked here, so an HTTP error reply from the primary host is returned
        // as is; only a thrown failure makes postWithFallback try the web host.
        client.newCall(req).execute().use { res ->
            return res.body?.string().orEmpty()
        }
    }
}
