/*
 * Tracks the load state of each media resource, keyed by an identity string, so that URL variants
 * of one file share a single record. identity prefers a kind-prefixed relative date path, taken
 * from the raw string, a p query parameter or a known media directory. If there is none, it falls
 * back to the URL with _fc_retry parameters removed. noteHttpStatus turns responses into records
 * and increments revision so that observers can re-read. shouldRequest, markLoading and
 * clearForUserRetry gate and reset requests against the same map.
 */
package ru.bridelio.flowchat.data

import android.net.Uri
import android.util.Log
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Состояние загрузки DVE-медиа по ресурсам. */
object FlowChatMediaAccess {
    const val STATE_IDLE = "IDLE"
    const val STATE_LOADING = "LOADING"
    const val STATE_LOADED = "LOADED"
    const val STATE_FAILED = "FAILED"
    const val STATE_NOT_FOUND = "NOT_FOUND"
    const val STATE_UNAUTHORIZED = "UNAUTHORIZED"
    const val STATE_FORBIDDEN = "FORBIDDEN"

    data class Record(
        val state: String,
        val httpStatus: Int = 0,
        val retryCount: Int = 0,
    )

    /**
     * Keys are identity() strings, so every URL that resolves to the same identity reads and
     * writes one entry.
     */
    private val records = ConcurrentHashMap<String, Record>()

    /**
     * Counter that changes on each stored HTTP status and on each user retry reset. markLoading
     * and 401 responses leave it unchanged.
     */
    private val _revision = MutableStateFlow(0)
    val revision: StateFlow<Int> = _revision

    /** Относительный путь вида YYYY/MM/DD/file. */
    private val relRe = Regex("^\\d{4}/\\d{2}/\\d{2}/[a-zA-Z0-9_.-]+$")

    /**
     * For example, ".../chat_voice.php?p=<rel>" gives "voice:<rel>", and a URL without a date path
     * gives "url:" plus the URL with _fc_retry stripped.
     */
    fun identity(url: String): String {
        val clean = url.trim()
        if (clean.isEmpty()) return ""
        val rel = extractRel(clean)
        if (rel.isNotEmpty()) {
            return "${kindOf(clean)}:$rel"
        }
        return "url:${stripVolatile(clean)}"
    }

    fun extractRel(url: String): String {
        val clean = url.trim()
        if (relRe.matches(clean)) return clean
        // The p value is URL-decoded first, so "%2F"-encoded slashes still match. If decoding
        // fails, the raw value is used.
        val pQuery = Regex("(?:^|[?&])p=([^&#]+)").find(clean)?.groupValues?.getOrNull(1).orEmpty()
        val fromQuery = runCatching { URLDecoder.decode(pQuery, "UTF-8") }.getOrElse { pQuery }.trim()
        if (relRe.matches(fromQuery)) return fromQuery
        val pathMatch = Regex(
            "/(?:photo_chat|voice_chat|files_chat|stickers_chat)/(\\d{4}/\\d{2}/\\d{2}/[a-zA-Z0-9_.-]+)",
            RegexOption.IGNORE_CASE,
        ).find(clean)?.groupValues?.getOrNull(1).orEmpty()
        if (relRe.matches(pathMatch)) return pathMatch
        return runCatching {
            Uri.parse(clean).getQueryParameter("p").orEmpty().trim().takeIf { relRe.matches(it) }.orEmpty()
        }.getOrDefault("")
    }

    fun kindOf(url: String): String {
        // Only the path decides, with query and fragment cut off and letter case ignored.
        // chat_file URLs map to "video", and anything unrecognised maps to "photo".
        val path = url.trim().substringBefore('?').substringBefore('#').lowercase()
        return when {
            path.endsWith("/chat_sticker.php") || "/stickers_chat/" in path -> "sticker"
            path.endsWith("/chat_file.php") || "/files_chat/" in path -> "video"
            path.endsWith("/chat_voice.php") || "/voice_chat/" in path -> "voice"
            else -> "photo"
        }
    }

    /**
     * For example, "a?_fc_retry=2&x=1" becomes "a?&x=1" and then "a?x=1". "a?x=1&_fc_retry=3"
     * becomes "a?x=1&" and then "a?x=1".
     */
    fun stripVolatile(url: String): String =
        url.trim()
            .replace(Regex("([?&])_fc_retry=\\d+"), "$1")
            .replace(Regex("[?&]$"), "")
            .replace("?&", "?")

    fun resetForTests() {
        records.clear()
        _revision.value = 0
    }

    fun noteHttpStatus(url: String, status: Int): String {
        val id = identity(url)
        // A URL with no identity is reported as failed without storing a record or changing the
        // revision.
        if (id.isEmpty()) return STATE_FAILED
        // 403 and 404 records start with retryCount 0, while 2xx and other statuses keep the
        // previous retryCount.
        val next = when {
            status == 403 -> Record(STATE_FORBIDDEN, 403)
            status == 404 -> Record(STATE_NOT_FOUND, 404)
            // 401 не сохраняется и не меняет ревизию.
            status == 401 -> return STATE_UNAUTHORIZED
            status in 200..299 -> Record(STATE_LOADED, status, records[id]?.retryCount ?: 0)
            else -> Record(STATE_FAILED, status, (records[id]?.retryCount ?: 0))
        }
        records[id] = next
        // Only 403 is logged here.
        if (status == 403) debugLog(url, status, STATE_FORBIDDEN, retry = false)
        bump()
        return next.state
    }

    fun markForbidden(url: String): String = noteHttpStatus(url, 403)

    fun isForbidden(url: String): Boolean =
        records[identity(url)]?.state == STATE_FORBIDDEN

    /**
     * Unknown resources, FAILED and IDLE allow a request. FORBIDDEN, NOT_FOUND, LOADED and an
     * in-flight LOADING block it, so the same resource is not requested twice at once.
     */
    fun shouldRequest(url: String): Boolean {
        val id = identity(url)
        val rec = records[id] ?: return true
        if (rec.state == STATE_FORBIDDEN) {
            debugLog(url, state = STATE_FORBIDDEN, action = "SKIP", reason = "previous_403")
            return false
        }
        return rec.state != STATE_NOT_FOUND && rec.state != STATE_LOADING && rec.state != STATE_LOADED
    }

    fun markLoading(url: String) {
        val id = identity(url)
        if (id.isEmpty()) return
        // Keeps the last HTTP status and retry count, and does not change the revision.
        records[id] = Record(STATE_LOADING, records[id]?.httpStatus ?: 0, records[id]?.retryCount ?: 0)
    }

    fun record(url: String): Record? = records[identity(url)]

    /**
     * Сбрасывает запись ресурса, чтобы пользователь мог повторить загрузку.
     */
    fun clearForUserRetry(url: String) {
        // After removal, shouldRequest returns true again, even after a 403 or 404.
        records.remove(identity(url))
        bump()
    }

    private fun bump() {
        _revision.value = _revision.value + 1
    }

    private fun debugLog(
        url: String,
        status: Int? = null,
        state: String? = null,
        retry: Boolean? = null,
        action: String? = null,
        reason: String? = null,
    ) {
        val id = identity(url)
        // Long identities are shortened to the first 24 and the last 16 characters. A 60-character
        // identity is logged as 41 characters.
        val short = if (id.length > 48) "${id.take(24)}…${id.takeLast(16)}" else id
        val line = buildList {
            add("[MEDIA]")
            add("resource=$short")
            status?.let { add("status=$it") }
            state?.takeIf { it.isNotBlank() }?.let { add("state=$it") }
            retry?.let { add("retry=$it") }
            action?.takeIf { it.isNotBlank() }?.let { add("action=$it") }
            reason?.takeIf { it.isNotBlank() }?.let { add("reason=$it") }
        }.joinToString(" ")
        Log.d("FlowChatMedia", line)
    }

    /** Ретрай только для транзитных состояний, не для 403/404. */
    fun isRetryable(status: Int): Boolean =
        when {
            // 0, 408, 429 and any 5xx count as transient. 401, 403, 404 and every other status do
            // not.
            status == 0 -> true
            status == 408 || status == 429 -> true
            status in 500..599 -> true
            else -> false
        }
}
