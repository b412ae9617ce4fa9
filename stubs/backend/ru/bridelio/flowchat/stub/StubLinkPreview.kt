// Stand-in (see FlowChatStubServer.kt): link_preview over the chat WebSocket, as
// ChatLinkPreviewLoader reads it: the stub fetches the http(s) page itself (5 s, first 512 KiB of
// HTML) and answers {ok,title,description,image,favicon,host,site_name} from its <title>, Open
// Graph and description meta tags and icon link, or {ok:false,error} when there is nothing to show.
package ru.bridelio.flowchat.stub

import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class StubLinkPreview {
    private val client = OkHttpClient.Builder()
        .callTimeout(5, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    fun preview(rawUrl: String): JSONObject {
        val url = rawUrl.trim().toHttpUrlOrNull() ?: return fail("bad_url")
        val html = runCatching {
            client.newCall(Request.Builder().url(url).header("Accept", "text/html").build()).execute().use { response ->
                val type = response.header("Content-Type").orEmpty()
                if (!response.isSuccessful || !type.startsWith("text/html")) return fail("not_html")
                response.body!!.source().let { source ->
                    source.request(MAX_BYTES)
                    source.buffer.clone().readUtf8(minOf(source.buffer.size, MAX_BYTES))
                }
            }
        }.getOrElse { return fail("unreachable") }
        fun meta(vararg names: String): String = names.firstNotNullOfOrNull { name ->
            Regex("<meta\\s[^>]*(?:property|name)=[\"']${Regex.escape(name)}[\"'][^>]*>", RegexOption.IGNORE_CASE).find(html)?.value
                ?.let { Regex("content=[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE).find(it)?.groupValues?.get(1) }
                ?.trim()?.takeIf { it.isNotEmpty() }
        }.orEmpty()
        val title = meta("og:title", "twitter:title").ifEmpty {
            Regex("<title[^>]*>([^<]*)</title>", RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1)?.trim().orEmpty()
        }
        val description = meta("og:description", "description", "twitter:description")
        if (title.isEmpty() && description.isEmpty()) return fail("no_preview")
        val icon = Regex("<link\\s[^>]*rel=[\"'](?:shortcut )?icon[\"'][^>]*>", RegexOption.IGNORE_CASE).find(html)?.value
            ?.let { Regex("href=[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE).find(it)?.groupValues?.get(1) }
        return JSONObject()
            .put("ok", true)
            .put("title", unescape(title))
            .put("description", unescape(description))
            .put("image", absolute(url, meta("og:image", "twitter:image")))
            .put("favicon", absolute(url, icon ?: "/favicon.ico"))
            .put("host", url.host)
            .put("site_name", unescape(meta("og:site_name")))
    }

    private fun absolute(base: HttpUrl, ref: String): String = if (ref.isBlank()) "" else base.resolve(ref)?.toString().orEmpty()

    private fun unescape(s: String): String =
        s.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")

    private fun fail(error: String) = JSONObject().put("ok", false).put("error", error)

    private companion object {
        const val MAX_BYTES = 512L * 1024
    }
}
