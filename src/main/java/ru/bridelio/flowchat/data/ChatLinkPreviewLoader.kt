/*
 * Loads link previews for sanitized http URLs through the chat connection client and remembers
 * each outcome in memory. load sanitizes the URL, checks both caches, then fetches, and
 * parseResponse keeps the result only when it has a title, description or image.
 */
package ru.bridelio.flowchat.data

import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.TimeoutCancellationException

import org.json.JSONObject

object ChatLinkPreviewLoader {
    /**
     * Successful previews keyed by sanitized URL; concurrent maps allow parallel load calls.
     */
    private val cache = ConcurrentHashMap<String, ChatLinkPreviewMeta>()

    // URLs for which no usable preview could be loaded
    private val emptyCache = ConcurrentHashMap.newKeySet<String>()

    suspend fun load(url: String): ChatLinkPreviewMeta? {
        val href = ChatMessageLinks.sanitizeHttpUrl(url) ?: return null
        // A URL that failed before returns null without a new request.
        if (emptyCache.contains(href)) return null
        cache[href]?.let { return it }
        // When there is no client, this returns null without recording a miss, so a later call
        // tries again.
        val client = runCatching { ChatConnectionManager.client() }.getOrNull() ?: return null
        val result = runCatching {
            val resp = client.fetchLinkPreview(href)
            parseResponse(resp, href)
        }.onFailure { if (it is CancellationException && it !is TimeoutCancellationException) throw it }.getOrNull()
        if (result != null) {
            cache[href] = result
        } else {
            emptyCache.add(href)
        }
        return result
    }

    private fun parseResponse(resp: JSONObject?, href: String): ChatLinkPreviewMeta? {
        if (resp == null || !resp.optBoolean("ok", false)) return null
        val title = resp.optString("title").trim()
        val description = resp.optString("description").trim()
        val image = FeedMappers.resolveMediaUrl(resp.optString("image").trim())
        val favicon = FeedMappers.resolveMediaUrl(resp.optString("favicon").trim())
        // If the response gives no host, the URL's short host is used.
        val host = resp.optString("host").trim().ifBlank { ChatMessageLinks.shortHost(href) }
        val siteName = resp.optString("site_name").trim()
        val meta = ChatLinkPreviewMeta(
            url = href,
            host = host,
            title = title,
            description = description,
            imageUrl = image,
            siteName = siteName,
            faviconUrl = favicon,
        )
        return meta.takeIf { it.hasContent }
    }
}
