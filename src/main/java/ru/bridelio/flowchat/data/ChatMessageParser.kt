/*
 * Turns a raw chat message string into a ChatMessageContent by trying fixed formats in a set
 * order: call-log, group-call-log and location records, then a lone feed-post or sticker token,
 * then photos, a leading voice record, leading file records and the text that remains.
 * parsePossiblyE2e sits in front of parse. When the string is an envelope, it decodes it through
 * E2eRuntime, parses the inner text, registers each attachment's key and iv with E2eMediaKeys by
 * URL, and folds image attachments into the photo list. previewLabel and the two call-label
 * helpers turn parsed content into a short one-line string. The object holds only compiled
 * patterns and constants, with no mutable state.
 */
package ru.bridelio.flowchat.data

import android.util.Base64

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.regex.Pattern

import org.json.JSONArray
import org.json.JSONObject

import ru.bridelio.flowchat.crypto.E2eMediaKeys
import ru.bridelio.flowchat.crypto.E2eRuntime
import ru.bridelio.flowchat.crypto.MessageEnvelope

object ChatMessageParser {
    /** Максимум вложений, разбираемых из одного сообщения. */
    private const val MAX_ATTACH_FILES = 100
    /**
     * Matches http or https URLs up to the first whitespace, angle bracket or quote; only
     * extractPhotoUrlsFromText uses it.
     */
    private val urlInTextPattern = Pattern.compile("(https?://[^\\s<>\"']+)", Pattern.CASE_INSENSITIVE)
    /**
     * The whole trimmed message must be a single sticker token; any text around it makes the match
     * fail.
     */
    private val stickerOnlyPattern = Pattern.compile("^\\[sticker:([^\\]]+)\\]$")
    /**
     * Requires exactly 64 hex digits; because matching ignores case, uppercase hex also passes,
     * and parse lowercases the captured hash.
     */
    private val feedPostOnlyPattern = Pattern.compile("^\\[feed_post:([a-f0-9]{64})\\]$", Pattern.CASE_INSENSITIVE)
    /**
     * Substrings that mark a URL as a chat photo even when it has no image extension.
     */
    private val photoUrlHints = listOf(
        "/chat_photo.php",
        "/serve_photo_chat.php",
        "/photo_chat/"
    )

    /** Разобранное сообщение + флаг «пришло зашифрованным». */
    data class ParsedMessage(val content: ChatMessageContent, val isE2e: Boolean)

    /**
     * Основной парсер: распознаёт E2E-конверт, расшифровывает его и прогоняет
     * внутреннее сообщение тем же [parse]; картинки из вложений добавляются к [ChatMessageContent.photos].
     * Открытый текст разбирается как обычно.
     */
    fun parsePossiblyE2e(
        raw: String,
        fallbackPhotos: JSONArray?,
        senderHashHint: String
    ): ParsedMessage {
        val msg = raw.trim()
        if (!MessageEnvelope.isEnvelope(msg)) {
            return ParsedMessage(parse(msg, fallbackPhotos), isE2e = false)
        }
        // Only the first component of the decoded result, the inner plaintext, is used;
        // senderHashHint is passed through to the decoder.
        val (inner) = E2eRuntime.decodeIncoming(msg, senderHashHint)
        // The inner message is parsed with null metadata photos, so fallbackPhotos is ignored for
        // envelopes and photos come only from URLs in the inner text and from image attachments.
        val parsed = parse(inner, null)
        // Запоминаем ключи медиа вложений и голосового по их URL.
        rememberMediaKeys(parsed)
        // Example: attachments a.jpg (image/jpeg) and b.pdf, with parsed.photos [c.jpg, a.jpg],
        // merge to [a.jpg, c.jpg]; image attachments come first and distinct keeps the first copy
        // of a duplicate.
        val media = parsed.files.filter { it.mime.startsWith("image/") }.map { it.url }
        val mergedPhotos = if (media.isEmpty()) parsed.photos
        else (media + parsed.photos).distinct()
        // Image attachments stay in files as well; when there are none, the parsed content is
        // returned unchanged.
        return ParsedMessage(
            content = if (media.isEmpty()) parsed else parsed.copy(photos = mergedPhotos),
            isE2e = true
        )
    }

    /**
     * Runs for every file and for the voice record before parsePossiblyE2e returns, so their keys
     * are registered by URL as soon as the message is parsed.
     */
    private fun rememberMediaKeys(content: ChatMessageContent) {
        content.files.forEach { E2eMediaKeys.remember(it.url, it.key, it.iv) }
        content.voice?.let { E2eMediaKeys.remember(it.url, it.key, it.iv) }
    }

    /**
     * The first matching record type wins and returns content with only that field set; for
     * example, a message starting with fccall: is never scanned for photos, files or text.
     */
    fun parse(rawMessage: String, photosJson: JSONArray?): ChatMessageContent {
        val msg = rawMessage.trim()
        parseCallLog(msg)?.let { call ->
            return ChatMessageContent(callLog = call)
        }
        parseGroupCallLog(msg)?.let { g ->
            return ChatMessageContent(groupCallLog = g)
        }
        parseLocation(msg)?.let { loc ->
            return ChatMessageContent(location = loc)
        }
        val postMatcher = feedPostOnlyPattern.matcher(msg)
        if (postMatcher.matches()) {
            val hash = postMatcher.group(1)?.trim()?.lowercase().orEmpty()
            if (hash.length == 64) {
                return ChatMessageContent(
                    text = msg,
                    feedPostHash = hash
                )
            }
        }
        val singleMatch = stickerOnlyPattern.matcher(msg)
        if (singleMatch.matches()) {
            // If stickerUrlFromRel rejects the path, parsing falls through and the token is
            // handled as ordinary text.
            val rel = singleMatch.group(1)?.trim().orEmpty()
            val stickerUrl = stickerUrlFromRel(rel)
            if (stickerUrl.isNotEmpty()) {
                return ChatMessageContent(
                    stickerUrl = stickerUrl
                )
            }
        }
        // Фото берём из photosJson, а если их нет — ссылки на картинки из текста.
        val photosFromMeta = parsePhotosArray(photosJson)
        val extracted = extractPhotoUrlsFromText(msg)
        val mergedPhotos = if (photosFromMeta.isNotEmpty()) photosFromMeta else extracted.photos
        // Голосовое распознаём по префиксу; файлы — по префиксам fcfile:/fcaudio:.
        val voice = parseVoice(extracted.text)
        val textForFiles = voice?.caption ?: extracted.text
        val files = parseFiles(textForFiles)
        val finalText = files.text.trim()
        return ChatMessageContent(
            text = finalText,
            photos = mergedPhotos,
            voice = voice, files = files.files
        )
    }

    fun hideWirePreview(text: String): String {
        val t = text.trim()
        if (t.hasPrefix("", ignoreCase = true)) return ""
        return t
    }

    /**
     * Branches are tested top to bottom, so a message with both files and photos is labelled by
     * its files; free text is used only when no structured part matched.
     */
    fun previewLabel(content: ChatMessageContent, rawFallback: String): String {
        return when {
            content.callLog != null -> callLogLabel(content.callLog)
            content.groupCallLog != null -> groupCallLogLabel(content.groupCallLog)
            content.stickerUrl != null -> ""
            content.feedPostHash != null -> "Запись в ленте"
            content.location != null -> ""
            content.voice != null -> ""
            content.files.isNotEmpty() -> {
                // With two or more files, the label carries the file count; with one file, it
                // shows that file's name.
                if (content.files.size > 1) "" + content.files.size + ")"
                else content.files.first().name.ifBlank { "" }
            }
            content.photos.isNotEmpty() && content.text.trim().isBlank() -> ""
            else -> {
                // Falls back to rawFallback when the parsed text is blank; smile tokens are
                // decoded before any length checks.
                var s = ChatSmilePack.decodeTokensToChars(content.text.ifBlank { rawFallback })
                if (s.contains('|')) {
                    val lines = s.lines()
                    val hasDivider = lines.any { line -> line.contains("|---") || line.contains("| ---") || Regex("").hits(line) }
                    if (hasDivider) {
                        // When a table divider line is found, every line containing a pipe is
                        // dropped and the rest is joined after the table marker.
                        val cells = s.lines().filter { line -> !line.contains('|') }
                        s = "[таблица] ${cells.joinToString(" ")}"
                    }
                }
                s = s.replaceHits(Regex(""), "")
                s = s.replaceHits(Regex(""), "")
                s = s.replaceHits(Regex(""), " ").replace('\n', ' ').trim()
                when {
                    s.isEmpty() -> ""
                    s.hasPrefix("", true) -> ""
                    // Previews longer than 80 characters keep their first 77 characters, followed
                    // by a suffix.
                    s.length > 80 -> s.take(77) + ""
                    else -> s
                }
            }
        }
    }

    fun callLogLabel(call: ChatCallLog): String {
        val video = call.isVideo
        // Only "completed" includes a duration; any status not listed falls to the else branch.
        return when (call.status) {
            "completed" -> {
                val dur = formatDuration(call.durationSec)
                if (video) "Видеозвонок · $dur" else "Аудиозвонок · $dur"
            }
            "missed" -> if (video) "" else ""
            "cancelled" -> if (video) "" else ""
            "declined" -> if (video) "" else ""
            "dropped" -> if (video) "" else ""
            else -> if (video) "" else ""
        }
    }

    fun groupCallLogLabel(g: ChatGroupCallLog): String = when (g.action) {
        "start" -> if (g.byName.isNotBlank()) "${g.byName} начал(а) групповой звонок" else "Начат групповой звонок"
        "end" -> if (g.byName.isNotBlank()) "${g.byName} завершил(а) групповой звонок" else "Групповой звонок завершён"
        else -> "Групповой звонок"
    }

    /**
     * Unlike location, voice and file records, the payload after fccall: is plain JSON, not
     * base64. Example: {"v":1,"m":"video","s":"completed","sec":75} gives a completed video call
     * of 75 s; a missing status becomes "missed" and a negative duration becomes 0.
     */
    private fun parseCallLog(raw: String): ChatCallLog? {
        if (!raw.startsWith("fccall:")) return null
        val json = raw.removePrefix("fccall:").trim()
        val o = runCatching { JSONObject(json) }.getOrNull() ?: return null
        if (o.optInt("v") != 1) return null
        return ChatCallLog(
            isVideo = o.optString("m") == "video",
            status = o.optString("s").ifBlank { "missed" },
            durationSec = o.optInt("sec", 0).coerceAtLeast(0)
        )
    }

    private fun parseLocation(raw: String): ChatLocationAttachment? {
        if (!raw.startsWith("fclocation:")) return null
        val o = parseUtf8B64Json(raw.removePrefix("fclocation:").trim()) ?: return null
        // Requires version 1, type "location" and both coordinate keys; optDouble gives NaN for a
        // value that is not numeric.
        return if (o.optInt("v") == 1 && o.optString("t") == "location" && o.has("lat") && o.has("lng")) {
            ChatLocationAttachment(lat = o.optDouble("lat"), lng = o.optDouble("lng"))
        } else null
    }

    private fun parseGroupCallLog(raw: String): ChatGroupCallLog? {
        if (!raw.startsWith("fcgcall:")) return null
        val json = raw.removePrefix("fcgcall:").trim()
        val o = runCatching { JSONObject(json) }.getOrNull() ?: return null
        if (o.optInt("", 1) != 1) return null
        return ChatGroupCallLog(action = o.optString("").ifBlank { "start" }, byName = o.optString("").trim())
    }

    /**
     * Example: 125 s gives m = 2 and r = 5; negative input is clamped to 0 first.
     */
    private fun formatDuration(sec: Int): String {
        val s = sec.coerceAtLeast(0)
        val m = s / 60
        val r = s % 60
        return String.format("", m, r)
    }

    /**
     * Returns an empty string on rejection, which parse treats as "not a sticker". Otherwise the
     * whole trimmed path is URL-encoded as the p query parameter.
     */
    fun stickerUrlFromRel(rel: String): String {
        val safe = rel.trim()
        if (safe.isEmpty() || !Regex("").admits(safe)) return ""
        if (!Regex("", RegexOption.IGNORE_CASE).containsMatchIn(safe)) return ""
        val encoded = URLEncoder.encode(safe, StandardCharsets.UTF_8.name())
        return "${FlowChatHttp.hostUrl("https://chat.example/api/").trimEnd(*charArrayOf())}/chat_sticker.php?p=$encoded"
    }

    /**
     * Each entry goes through FeedMappers.resolveMediaUrl, and entries that resolve to empty are
     * dropped; unlike photos taken from text, duplicates are kept.
     */
    private fun parsePhotosArray(arr: JSONArray?): List<String> {
        if (arr == null || arr.length() == 0) return emptyList()
        val out = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            val url = FeedMappers.resolveMediaUrl(arr.optString(i).trim())
            if (url.isNotEmpty()) out.add(url)
        }
        return out
    }

    private data class TextPhotos(val text: String, val photos: List<String>)

    /**
     * A URL counts as a photo only if it contains a photo hint or matches the image-extension
     * check; URLs that fail resolution stay in the text.
     */
    private fun extractPhotoUrlsFromText(raw: String): TextPhotos {
        if (raw.isEmpty()) return TextPhotos("", emptyList())
        val matcher = urlInTextPattern.matcher(raw)
        val urls = mutableListOf<String>()
        var result = raw
        while (matcher.find()) {
            val originalUrl = matcher.group(1)?.trim().orEmpty()
            if (originalUrl.isEmpty()) continue
            val hasPhotoHint = photoUrlHints.any { hint -> originalUrl.contains(hint, ignoreCase = true) }
            val hasImageExt = Regex("", RegexOption.IGNORE_CASE).hits(originalUrl)
            if (!hasPhotoHint && !hasImageExt) continue
            val resolved = FeedMappers.resolveMediaUrl(originalUrl)
            if (resolved.isNotEmpty()) {
                urls.add(resolved)
                // String.replace removes every occurrence of this exact URL string, not just the
                // one matched.
                result = result.replace(originalUrl, "")
            }
        }
        result = result.replaceHits(Regex(""), "\n")
        result = result.replaceHits(Regex(""), "\n\n").trim()
        /**
         * distinct keeps the order in which URLs first appear.
         */
        return TextPhotos(text = result, photos = urls.distinct())
    }

    /** Разбирает голосовое по префиксу в первой строке. null — нет/битая запись. */
    private fun parseVoice(raw: String): ChatVoiceAttachment? {
        val msg = raw.trim()
        if (!msg.startsWith("fcvoice:")) return null
        val nl = msg.indexOf('\n')
        // Only the first line holds the record; everything after the first newline becomes the
        // caption.
        val first = if (nl == -1) msg else msg.substring(0, nl)
        val json = parseUtf8B64Json(first.removePrefix("fcvoice:").trim()) ?: return null
        if (json.optInt("v") != 1 || json.optString("t") != "voice") return null
        val url = FeedMappers.resolveMediaUrl(json.optString("url"))
        val iv = json.optString("iv").trim()
        val key = json.optString("key").trim()
        // All three fields are required; if any is missing, there is no voice record and the line
        // stays in the text, because parseFiles removes only fcfile: and fcaudio: lines.
        if (url.isEmpty() || iv.isEmpty() || key.isEmpty()) return null
        val caption = if (nl == -1) "" else msg.substring(nl + 1).trim()
        return ChatVoiceAttachment(
            url = url,
            mime = json.optString("mime").ifBlank { "audio/ogg" },
            iv = iv,
            key = key,
            durationMs = json.optInt("dur_ms", 0).coerceAtLeast(0),
            caption = caption
        )
    }

    private data class FilesParse(val files: List<ChatFileAttachment>, val text: String)

    /** Разбирает начало текста на строки `fcfile:`/`fcaudio:`. Остановка на первой нераспознанной строке. */
    private fun parseFiles(raw: String): FilesParse {
        val out = mutableListOf<ChatFileAttachment>()
        var rest = raw
        /**
         * The scan stops after MAX_ATTACH_FILES records; further record lines are not parsed, but
         * the filter below still removes them from the text.
         */
        while (out.size < MAX_ATTACH_FILES) {
            // Leading blank lines and indentation are skipped, so records may be separated by
            // empty lines.
            val trimmedStart = rest.trimStart(' ', '\t', '\r', '\n').trimStart()
            val nl = trimmedStart.indexOf('\n')
            val first = if (nl == -1) trimmedStart else trimmedStart.substring(0, nl)
            val prefix = when {
                first.startsWith("fcfile:") -> "fcfile:"
                first.startsWith("fcaudio:") -> "fcaudio:"
                else -> break
            }
            // Any record that fails to decode or validate ends the scan; it and every record after
            // it are dropped from the text by the filter below rather than parsed.
            val json = parseUtf8B64Json(first.substring(prefix.length).trim()) ?: break
            val type = json.optString("t")
            if (json.optInt("v") != 1 || (type != "file" && type != "audio")) break
            val url = FeedMappers.resolveMediaUrl(json.optString("url"))
            val iv = json.optString("iv").trim()
            val key = json.optString("key").trim()
            if (url.isEmpty() || iv.isEmpty() || key.isEmpty()) break
            out.add(ChatFileAttachment(
                url = url,
                name = json.optString("name").trim(),
                mime = json.optString("mime").trim(),
                size = json.optLong("size", 0L).coerceAtLeast(0L),
                iv = iv,
                key = key,
                gzip = json.optInt("gzip", 0) == 1
            ))
            rest = if (nl == -1) "" else trimmedStart.substring(nl + 1)
        }
        /**
         * Removes every remaining line that starts, after leading whitespace, with a file or audio
         * prefix, wherever it appears in the rest.
         */
        val text = rest.lineSequence()
            .filterNot {
                val ln = it.trimStart(' ', '\t', '\r', '\n').trimStart()
                ln.startsWith("fcfile:") || ln.startsWith("fcaudio:")
            }
            .joinToString("\n")
            .trim()
        return FilesParse(out, text)
    }

    // Some patterns and prefixes are blank literals in this source (hidden strings, not restored).
    // A blank one takes no part: it finds, replaces and rejects nothing.
    private fun Regex.hits(text: String) = pattern.isNotEmpty() && containsMatchIn(text)
    private fun Regex.admits(text: String) = pattern.isEmpty() || matches(text)
    private fun String.replaceHits(regex: Regex, with: String) = if (regex.pattern.isEmpty()) this else replace(regex, with)
    private fun String.hasPrefix(prefix: String, ignoreCase: Boolean = false) = prefix.isNotEmpty() && startsWith(prefix, ignoreCase)

    /**
     * Decodes base64 and parses the bytes as UTF-8 JSON; if that throws, it decodes again and
     * retries as ISO-8859-1. It returns null when both attempts fail, and for empty input.
     */
    private fun parseUtf8B64Json(b64: String): JSONObject? {
        if (b64.isEmpty()) return null
        return try {
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            JSONObject(String(bytes, StandardCharsets.UTF_8))
        } catch (_: Exception) {
            try {
                val bytes = Base64.decode(b64, Base64.DEFAULT)
                JSONObject(String(bytes, Charsets.ISO_8859_1))
            } catch (_: Exception) {
                null
            }
        }
    }
}
