package ru.bridelio.flowchat.data

import org.json.JSONObject

/**
 * Unwraps what feed.php and the media paths send. A server may answer with the plain document or
 * wrap it in a DVE envelope, a JSON object {"type":"dve","data":"<base64>"[,"mime":"…"]}:
 * - a feed response body that is plain JSON passes unchanged; an envelope yields its decoded data,
 *   which must itself be JSON;
 * - a media payload (a non-image reply to a ?dve=1 request) is an envelope or bare base64, and
 *   yields the bytes with the envelope's mime, or the type sniffed from the bytes;
 * - a post body flagged body_is_dve is base64 of UTF-8 text.
 * Anything else fails with ApiException "dve_decode".
 */
object FeedDveTransport {
    private const val ENVELOPE_TYPE = "dve"

    fun decodeFeedResponseBody(body: String): String {
        val text = body.trim()
        val envelope = envelopeOrNull(text) ?: return if (looksLikeJson(text)) text else throw decodeError()
        val plain = String(decodeData(envelope), Charsets.UTF_8).trim()
        if (!looksLikeJson(plain)) throw decodeError()
        return plain
    }

    fun decodeBinaryMediaPayload(payload: String): Pair<ByteArray, String> {
        val text = payload.trim()
        val envelope = envelopeOrNull(text)
        val bytes = if (envelope != null) decodeData(envelope) else base64OrThrow(text)
        if (bytes.isEmpty()) throw decodeError()
        val mime = envelope?.optString("mime")?.substringBefore(';')?.trim().orEmpty()
            .ifBlank { ChatMediaSniff.mimeOf(bytes) }
        return bytes to mime
    }

    fun unsealPostBody(body: String): String =
        String(base64OrThrow(body.trim()), Charsets.UTF_8).trim()

    private fun envelopeOrNull(text: String): JSONObject? {
        if (!text.startsWith("{")) return null
        val o = runCatching { JSONObject(text) }.getOrNull() ?: return null
        return o.takeIf { it.optString("type") == ENVELOPE_TYPE && it.has("data") }
    }

    private fun decodeData(envelope: JSONObject): ByteArray = base64OrThrow(envelope.optString("data").trim())

    private fun base64OrThrow(text: String): ByteArray {
        if (text.isEmpty()) throw decodeError()
        return try {
            FlowChatJdkCompat.decodeBase64(text)
        } catch (e: IllegalArgumentException) {
            throw ApiException("dve_decode", "Не удалось разобрать ответ", 0)
        }
    }

    private fun looksLikeJson(text: String) = text.startsWith("{") || text.startsWith("[")

    private fun decodeError() = ApiException("dve_decode", "Не удалось разобрать ответ", 0)
}
