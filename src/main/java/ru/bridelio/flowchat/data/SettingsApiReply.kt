package ru.bridelio.flowchat.data

import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Response

/**
 * Decodes a raw JSON reply of the settings endpoints (security, privacy, sessions) into [type].
 * A non-2xx status, a body that is not a JSON object or an "ok" other than true becomes an
 * ApiException carrying the server's error code and message, or a generic text when it sent none.
 */
internal fun <T : Any> Response<ResponseBody>.decodeOkBody(type: Class<T>): T {
    val status = code()
    val raw = (if (isSuccessful) body() else errorBody())?.use { it.string() }.orEmpty()
    val root = runCatching { JSONObject(raw) }.getOrNull()
    if (!isSuccessful || root == null || !root.optBoolean("ok")) {
        val error = root?.textOrNull("error")
        throw ApiException(
            error ?: "http_$status",
            root?.textOrNull("message")
                ?: if (error == null) "Ошибка сервера ($status)" else "Произошла ошибка. Попробуйте позже.",
            status,
        )
    }
    return FlowChatHttp.moshi.adapter(type).fromJson(raw)
        ?: throw ApiException("parse", "Некорректный ответ сервера", status)
}

/** org.json turns a JSON null into the text "null"; this gives null for it and for blanks. */
private fun JSONObject.textOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).trim().takeIf { it.isNotEmpty() }
