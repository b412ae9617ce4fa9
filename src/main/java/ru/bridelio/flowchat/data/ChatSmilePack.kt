/*
 * Downloads a smile catalog from picker.json once, caches it, and converts text between smile
 * characters and [smile:file.png] tokens. ensureLoaded fills the group list and two lookup maps,
 * which encodeCharsToTokens and decodeTokensToChars then read. Until loading finishes, both maps
 * are empty and both conversions return their input unchanged. A failed or unsuccessful fetch is
 * cached as an empty list, so later calls do not fetch again.
 */
package ru.bridelio.flowchat.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Каталог смайлов: picker.json и PNG-файлы по базовому URL смайлов.
 */
object ChatSmilePack {

    data class SmileItem(
        val char: String,
        val file: String
    )

    data class SmileGroup(
        val label: String,
        val items: List<SmileItem>
    )

    fun smilesBaseUrl(): String =
        FlowChatHttp.hostUrl("https://app.messenger.example/api/").trimEnd('/').removeSuffix("/api") + "/a/smiles/"

    fun smileUrlFromFile(file: String): String {
        val f = file.trim()
        // Only hex names ending in .png are accepted: "1f600.png" builds a URL, while "../x.png"
        // returns an empty string.
        if (!f.matches(fileNamePattern)) return ""
        return "${smilesBaseUrl()}$f"
    }

    @Volatile
    private var groups: List<SmileGroup>? = null
    @Volatile
    private var charToFile: Map<String, String> = emptyMap()
    @Volatile
    private var fileToChar: Map<String, String> = emptyMap()
    private val loadMutex = Mutex()
    private val fileNamePattern = Regex("^[0-9A-Fa-f]+\\.png$")
    private val tokenPattern = Regex("""\[smile:([0-9A-Fa-f]+\.png)\]""")

    suspend fun ensureLoaded(httpClient: OkHttpClient): List<SmileGroup> {
        // This lock-free fast path returns the cached list, and the second check under the mutex
        // ensures only one caller fetches.
        groups?.let { return it }
        loadMutex.withLock {
            groups?.let { return it }
            val loaded = withContext(Dispatchers.IO) {
                // Any exception, including malformed JSON from fetchGroups, becomes an empty
                // catalog.
                runCatching { fetchGroups(httpClient) }.getOrDefault(emptyList())
            }
            groups = loaded
            val all = loaded.asSequence().flatMap { it.items.asSequence() }
            // If a char or file repeats, associate keeps the last item.
            charToFile = all.associate { it.char to it.file }
            fileToChar = all.associate { it.file to it.char }
            return loaded
        }
    }

    /** Заменяет символы смайлов на теги [smile:file.png]. */
    fun encodeCharsToTokens(text: String): String {
        val map = charToFile
        if (text.isEmpty() || map.isEmpty()) return text
        val sb = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            // Text is read one code point at a time, so a surrogate pair is looked up as a single
            // key.
            val cp = Character.toChars(text.codePointAt(i))
            val char = String(cp)
            val file = map[char]
            if (file != null) {
                sb.append("[smile:").append(file).append(']')
            } else {
                sb.append(char)
            }
            // Advances by one or two chars, matching the code point just read.
            i += char.length
        }
        return sb.toString()
    }

    /** Заменяет теги [smile:file.png] на Unicode-символы смайлов. */
    fun decodeTokensToChars(text: String): String {
        val map = fileToChar
        // Text without any token marker is returned without running the regex.
        if (text.isEmpty() || map.isEmpty() || !text.contains("[smile:")) return text
        return tokenPattern.replace(text) { m ->
            val file = m.groupValues[1]
            // A file missing from the catalog leaves its token text as it was.
            map[file] ?: m.value
        }
    }

    private fun fetchGroups(httpClient: OkHttpClient): List<SmileGroup> {
        val url = "${smilesBaseUrl()}picker.json"
        val request = Request.Builder()
            .url(url)
            .get()
            .build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return emptyList()
            val body = response.body?.string().orEmpty()
            // A malformed body throws here, and ensureLoaded catches it.
            val root = JSONObject(body)
            val arr = root.optJSONArray("groups") ?: return emptyList()
            val out = mutableListOf<SmileGroup>()
            for (i in 0 until arr.length()) {
                val g = arr.optJSONObject(i) ?: continue
                val items = mutableListOf<SmileItem>()
                val ia = g.optJSONArray("items")
                if (ia != null) {
                    for (j in 0 until ia.length()) {
                        val o = ia.optJSONObject(j) ?: continue
                        val file = o.optString("file").trim()
                        val ch = o.optString("char").trim()
                        // Entries with a blank char or an invalid file name are dropped.
                        if (ch.isNotEmpty() && file.matches(fileNamePattern)) {
                            items += SmileItem(char = ch, file = file)
                        }
                    }
                }
                // Groups left with no items are skipped, and a blank label falls back to the group
                // id.
                if (items.isNotEmpty()) {
                    out += SmileGroup(
                        label = g.optString("label").trim().ifBlank { g.optString("id").trim() },
                        items = items
                    )
                }
            }
            return out
        }
    }
}
