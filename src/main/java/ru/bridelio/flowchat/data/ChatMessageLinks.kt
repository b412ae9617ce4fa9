/*
 * Turns chat message text into structured pieces for display: block-level markdown (code fences,
 * tables, headings, lists, rules and leftover text) and inline parts (styled spans, markdown
 * links, mentions, hashtags, URLs and smiles). parseBlocks walks the lines and tries each block
 * consumer in a fixed order, buffering lines that match none into Text blocks. Inline parsing runs
 * parseRichParts, then recursive delimiter parsing, then plain-content parsing (markdown links,
 * then mentions and hashtags, then URLs), and finally splits smiles and merges adjacent Plain
 * parts. Link helpers accept only http and https, compare hosts with a fixed list, and map
 * matching links to profile or feed-post targets. The object holds only immutable patterns, so
 * calls share no changing state.
 */
package ru.bridelio.flowchat.data

import android.net.Uri
import java.util.Locale
import java.util.regex.Pattern

object ChatMessageLinks {

    private val mentionOrHashtagPattern = Regex("")

    /**
     * Two-character delimiters come before "*" so that at a given position "**" is tried first and
     * "**x**" becomes bold rather than italic.
     */
    private val markdownDelimiters = listOf("**", "__", "~~", "`", "*", "||")

    private val mdLinkPattern = Regex("""\[([^\]\n]+)]\((https?://[^)\s]+)\)""")

    private val urlPattern: Pattern = Pattern.compile("", Pattern.CASE_INSENSITIVE)

    fun isValidUsername(username: String): Boolean {
        val u = username.trim().removePrefix("@")
        val letterCount = u.count { it.isLetter() }
        if (letterCount < 4) return false
        return true
    }

    /**
     * Trims and drops one leading "@", then accepts when either of two patterns matches the whole
     * remaining string.
     */
    fun looksLikeGroupInviteCode(code: String): Boolean {
        val c = code.trim().removePrefix("@")
        return Regex("").matches(c) || Regex("").matches(c)
    }

    /** Короткое имя или код приглашения группы. */
    fun isMentionCandidate(username: String): Boolean =
        isValidUsername(username) || looksLikeGroupInviteCode(username)

    /**
     * Whitespace-only input yields an empty list, not a Plain part.
     */
    fun parseRichParts(text: String): List<ChatMessageTextPart> {
        if (text.isBlank()) return emptyList()
        return parseMarkdownParts(text)
    }

    /**
     * With tables disallowed, the whole text is returned as one Text block, so fences, headings
     * and lists are not parsed either. Otherwise CRLF line endings are normalised before
     * splitting.
     */
    fun parseBlocks(text: String, allowTables: Boolean): List<ChatMarkdownBlock> {
        if (text.isBlank()) return emptyList()
        if (!allowTables) return listOf(ChatMarkdownBlock.Text(text))

        val lines = text.replace("\r\n", "\n").split(*charArrayOf())
        val blocks = mutableListOf<ChatMarkdownBlock>()
        val textBuffer = mutableListOf<String>()

        // Drops buffered lines that fully match a filter pattern, clears the buffer, and emits the
        // remaining lines joined by "\n" as one Text block. If every line is dropped, nothing is
        // emitted.
        fun flushTextBuffer() {
            if (textBuffer.isEmpty()) return
            val kept = textBuffer
                .filterNot { Regex("").matches(it) }
            textBuffer.clear()
            if (kept.isNotEmpty()) blocks.add(ChatMarkdownBlock.Text(kept.joinToString("\n")))
        }

        var i = 0
        // The order of checks matters: a fence is tried before a table, and a table before a
        // heading, list or rule, so a line that could open several constructs goes to the first.
        // Each consumer returns the index after its last line and the loop resumes there. Flushing
        // the buffer before every other block keeps text and blocks in their original order.
        while (i < lines.size) {
            val line = lines[i]
            val codeFence = tryConsumeMarkdownCodeFence(lines, i)
            if (codeFence != null) {
                flushTextBuffer()
                blocks.add(codeFence.block)
                i = codeFence.end
                continue
            }
            val table = tryConsumeMarkdownTable(lines, i)
            if (table != null) {
                flushTextBuffer()
                blocks.add(table.block)
                i = table.end
                continue
            }
            val heading = parseMarkdownHeadingLine(line)
            if (heading != null) {
                flushTextBuffer()
                blocks.add(heading)
                i += 1
                continue
            }
            val list = tryConsumeMarkdownList(lines, i)
            if (list != null) {
                flushTextBuffer()
                blocks.add(list.block)
                i = list.end
                continue
            }
            if (isMarkdownHrLine(line)) {
                flushTextBuffer()
                blocks.add(ChatMarkdownBlock.HorizontalRule())
                i += 1
                continue
            }
            // Lines that fully match this pattern are skipped and never reach the text buffer.
            if (line.matches(Regex(""))) {
                i += 1
                continue
            }
            textBuffer.add(line)
            i += 1
        }
        flushTextBuffer()
        // If nothing was produced, for example because every line was skipped or filtered, the raw
        // text is returned as one Text block so a non-blank message still has content.
        return blocks.ifEmpty { listOf(ChatMarkdownBlock.Text(text)) }
    }

    /**
     * end is the index of the first line after the closing fence.
     */
    private data class ConsumedCodeBlock(val block: ChatMarkdownBlock.CodeBlock, val end: Int)

    private fun tryConsumeMarkdownCodeFence(lines: List<String>, startIdx: Int): ConsumedCodeBlock? {
        if (startIdx >= lines.size) return null
        val first = lines[startIdx]
        val open = Regex("").matchEntire(first) ?: return null
        val lang = open.groupValues.getOrNull(1).orEmpty().trim()
        val codeLines = mutableListOf<String>()
        var j = startIdx + 1
        while (j < lines.size) {
            val close = lines[j]
            if (Regex("").matches(close)) {
                return ConsumedCodeBlock(
                    block = ChatMarkdownBlock.CodeBlock(
                        lang,
                        codeLines.joinToString("\n")
                    ),
                    end = j + 1
                )
            }
            codeLines.add(close)
            j++
        }
        return null
    }

    /**
     * The level is the length of group 1 clamped to 1..6. A heading whose trimmed text is empty
     * returns null, so the line falls through to the list, rule and text checks.
     */
    private fun parseMarkdownHeadingLine(line: String): ChatMarkdownBlock.Heading? {
        val m = Regex("").matchEntire(line) ?: return null
        val level = m.groupValues[1].length.coerceIn(1, 6)
        val text = m.groupValues[2].trim()
        if (text.isEmpty()) return null
        return ChatMarkdownBlock.Heading(level, text)
    }

    /**
     * Returns (ordered, (number, text)). The first pattern gives an unordered item numbered 1 and
     * wins when both patterns match. The second gives an ordered item whose number is group 1,
     * falling back to 1 when that does not fit an Int.
     */
    private fun parseMarkdownListItemLine(line: String): Pair<Boolean, Pair<Int, String>>? {
        Regex("").matchEntire(line)?.let { m ->
            return false to (1 to m.groupValues[2].trim())
        }
        Regex("").matchEntire(line)?.let { m ->
            return true to (m.groupValues[1].toIntOrNull().let { it ?: 1 } to m.groupValues[2].trim())
        }
        return null
    }

    /**
     * Any line containing "|" is rejected. Otherwise the characters matched by one pattern are
     * removed and the rest must fully match another.
     */
    private fun isMarkdownHrLine(line: String): Boolean {
        val t = line.trim()
        if (t.contains('|')) return false
        val compact = Regex("").replace(t, "")
        return compact.matches(Regex(""))
    }

    private data class ConsumedList(val block: ChatMarkdownBlock.ListBlock, val end: Int)

    /**
     * Collects consecutive item lines of the same kind starting at startIdx, which the caller's
     * loop keeps in range. It stops at the first non-item line or at a change between ordered and
     * unordered, and the next loop pass then starts a new list. Only the first item's number is
     * kept as startNumber; later numbers are ignored.
     */
    private fun tryConsumeMarkdownList(lines: List<String>, startIdx: Int): ConsumedList? {
        val firstItem = parseMarkdownListItemLine(lines[startIdx]) ?: return null
        val ordered = firstItem.first
        val items = mutableListOf<String>()
        val startNumber = firstItem.second.first
        var idx = startIdx
        while (idx < lines.size) {
            val item = parseMarkdownListItemLine(lines[idx]) ?: break
            if (item.first != ordered) break
            items.add(item.second.second)
            idx++
        }
        if (items.isEmpty()) return null
        return ConsumedList(
            block = ChatMarkdownBlock.ListBlock(
                ordered,
                startNumber,
                items
            ),
            end = idx
        )
    }

    /**
     * Trims, removes at most one leading and one trailing "|", then splits the rest and trims each
     * cell. An empty line gives no cells.
     */
    private fun splitMarkdownTableCells(line: String): List<String> {
        var t = line.trim()
        if (t.isEmpty()) return emptyList()
        if (t.startsWith("|")) t = t.drop(1)
        if (t.endsWith("|")) t = t.dropLast(1)
        return t.split(*charArrayOf()).map { it.trim() }
    }

    /**
     * A separator needs at least one cell, and every cell must fully match a pattern after the
     * characters matched by a cleaning pattern are removed.
     */
    private fun isMarkdownTableSeparatorLine(line: String): Boolean {
        val cells = splitMarkdownTableCells(line)
        if (cells.isEmpty()) return false
        return cells.all { cell ->
            Regex("").matches(Regex("").replace(cell, ""))
        }
    }

    /**
     * After cleaning, a colon at both ends gives CENTER and a trailing colon alone gives RIGHT.
     * Anything else, including a leading colon alone, gives LEFT; e.g. ":--:" is CENTER, "--:"
     * RIGHT and ":--" LEFT.
     */
    private fun parseMarkdownTableAlign(cell: String): ChatMarkdownTableAlign {
        val t = Regex("").replace(cell, "")
        val left = t.startsWith(":")
        val right = t.endsWith(":")
        return when {
            left && right -> ChatMarkdownTableAlign.CENTER
            right -> ChatMarkdownTableAlign.RIGHT
            else -> ChatMarkdownTableAlign.LEFT
        }
    }

    private data class ConsumedTable(val block: ChatMarkdownBlock.Table, val end: Int)

    /**
     * Needs a header line containing "|" followed by a separator line, and the header must have at
     * least one non-empty cell. The header fixes the column count: alignments are padded with LEFT
     * or cut to it, and each row is padded with "" or cut to it. E.g. three headers and a two-cell
     * separator give alignments [a, b, LEFT], and a four-cell row keeps its first three cells.
     * Body rows end at a blank line, a line without "|", another separator or the end of input. A
     * table with no body rows ends at startIdx + 2.
     */
    private fun tryConsumeMarkdownTable(lines: List<String>, startIdx: Int): ConsumedTable? {
        if (startIdx + 1 >= lines.size) return null
        val headerLine = lines[startIdx]
        val sepLine = lines[startIdx + 1]
        if (!headerLine.contains('|') || !isMarkdownTableSeparatorLine(sepLine)) return null

        val headers = splitMarkdownTableCells(headerLine)
        if (headers.isEmpty() || headers.all { it.isEmpty() }) return null
        val colCount = headers.size
        val align = splitMarkdownTableCells(sepLine).map { cell ->
            parseMarkdownTableAlign(cell)
        }.toMutableList()
        while (align.size < colCount) align.add(ChatMarkdownTableAlign.LEFT)
        val rows = mutableListOf<List<String>>()
        var idx = startIdx + 2
        while (idx < lines.size) {
            val rowLine = lines[idx]
            if (rowLine.trim().isEmpty()) break
            if (!rowLine.contains('|') || isMarkdownTableSeparatorLine(rowLine)) break
            val cells = splitMarkdownTableCells(rowLine)
            val padded = (0 until colCount).map { i -> cells.getOrElse(i) { "" } }
            rows.add(padded)
            idx++
        }
        return ConsumedTable(
            block = ChatMarkdownBlock.Table(
                headers,
                align.take(colCount),
                rows
            ),
            end = idx
        )
    }

    /**
     * Each pass finds the earliest delimiter pair, sends the text before it through plain-content
     * parsing, and wraps the inner text in a Styled part. Inner text is parsed recursively, except
     * for backticks, where only plain-content parsing runs so delimiters inside code stay literal.
     * E.g. in "a **b** c" the marker starts at 2 and closes at 5, the inner text is "b", and index
     * moves to 5 + 2 = 7.
     */
    private fun parseMarkdownParts(text: String): List<ChatMessageTextPart> {
        val result = mutableListOf<ChatMessageTextPart>()
        var index = 0
        while (index < text.length) {
            val marker = findNextMarkdownMarker(text, index)
            if (marker == null) {
                result += parsePlainContentParts(text.substring(index))
                break
            }
            if (marker.start > index) {
                result += parsePlainContentParts(text.substring(index, marker.start))
            }
            val inner = text.substring(marker.start + marker.marker.length, marker.end)
            val nested = when (marker.marker) {
                "`" -> parsePlainContentParts(inner)
                else -> parseMarkdownParts(inner)
            }
            result += ChatMessageTextPart.Styled(
                styleForMarker(marker.marker),
                nested
            )
            index = marker.end + marker.marker.length
        }
        return mergeAdjacentPlain(splitSmiles(result))
    }

    /**
     * Blank segments are dropped, so whitespace-only text between two styled spans, as in "**a**
     * **b**", disappears from the result.
     */
    private fun parsePlainContentParts(text: String): List<ChatMessageTextPart> {
        if (text.isBlank()) return emptyList()
        return mergeAdjacentPlain(splitSmiles(parseMarkdownLinksThenRest(text)))
    }

    /**
     * Markdown links become Link parts, with the label as display text and the href as the URL
     * without normalisation. Text between links goes on to mention, hashtag and URL parsing. The
     * cursor is range.last + 1 because match ranges are inclusive.
     */
    private fun parseMarkdownLinksThenRest(text: String): List<ChatMessageTextPart> {
        val result = mutableListOf<ChatMessageTextPart>()
        var cursor = 0
        for (match in mdLinkPattern.findAll(text)) {
            if (match.range.first > cursor) {
                result += parseMentionsHashtagsAndUrls(
                    text.substring(cursor, match.range.first)
                )
            }
            val label = match.groupValues[1]
            val href = match.groupValues[2]
            result += ChatMessageTextPart.Link(ChatTextLink(label, href))
            cursor = match.range.last + 1
        }
        if (cursor < text.length) {
            result += parseMentionsHashtagsAndUrls(text.substring(cursor))
        }
        return result
    }

    /**
     * A match becomes a Mention only when its handle group passes isMentionCandidate, and it keeps
     * both the handle and the full matched text. Otherwise a non-empty hashtag group gives a
     * Hashtag, and in any other case the match stays Plain.
     */
    private fun parseMentionsHashtagsAndUrls(text: String): List<ChatMessageTextPart> {
        if (text.isBlank()) return emptyList()
        // This source holds the pattern as a blank literal, which is not restored here: a blank
        // pattern finds nothing instead of matching the empty string between every character.
        if (mentionOrHashtagPattern.pattern.isEmpty()) return parseParts(text)
        val result = mutableListOf<ChatMessageTextPart>()
        var cursor = 0
        for (match in mentionOrHashtagPattern.findAll(text)) {
            if (match.range.first > cursor) {
                result += parseParts(text.substring(cursor, match.range.first))
            }
            val mentionHandle = match.groupValues[1]
            val hashtagTag = match.groupValues[2]
            when {
                mentionHandle.isNotEmpty() && isMentionCandidate(mentionHandle) ->
                    result += ChatMessageTextPart.Mention(mentionHandle, match.value)
                hashtagTag.isNotEmpty() ->
                    result += ChatMessageTextPart.Hashtag(hashtagTag)
                else ->
                    result += ChatMessageTextPart.Plain(match.value)
            }
            cursor = match.range.last + 1
        }
        if (cursor < text.length) {
            result += parseParts(text.substring(cursor))
        }
        return result
    }

    /**
     * end is the index where the closing delimiter starts, not the index after it.
     */
    private data class MarkdownMarkerMatch(val marker: String, val start: Int, val end: Int)

    /**
     * Scans from fromIndex. At each position it tries delimiters in list order and takes the first
     * one that starts there and occurs again later. The scan stops at the first position with such
     * a match, so the result has the earliest opening. The closing delimiter is simply the next
     * occurrence of the same string, with no account of nesting.
     */
    private fun findNextMarkdownMarker(text: String, fromIndex: Int): MarkdownMarkerMatch? {
        var bestStart = Int.MAX_VALUE
        var best: MarkdownMarkerMatch? = null
        var i = fromIndex
        while (i < text.length) {
            for (delim in markdownDelimiters) {
                if (!text.startsWith(delim, i)) continue
                val closeStart = text.indexOf(delim, i + delim.length)
                if (closeStart < 0) continue
                if (i < bestStart) {
                    best = MarkdownMarkerMatch(delim, i, closeStart)
                    bestStart = i
                }
                break
            }
            if (best?.start == i) break
            i++
        }
        return best
    }

    /**
     * "*" and any marker not listed map to ITALIC.
     */
    private fun styleForMarker(marker: String): ChatMarkdownStyle =
        when (marker) {
            "**" -> ChatMarkdownStyle.BOLD
            "__" -> ChatMarkdownStyle.UNDERLINE
            "~~" -> ChatMarkdownStyle.STRIKE
            "`" -> ChatMarkdownStyle.CODE
            "||" -> ChatMarkdownStyle.SPOILER
            else -> ChatMarkdownStyle.ITALIC
        }

    /**
     * Group 1 is a file name of hex digits plus ".png"; e.g. "[smile:ab12.png]" gives
     * Smile("ab12.png").
     */
    private val smilePattern = Regex("""\[smile:([0-9A-Fa-f]+\.png)\]""")

    /**
     * Only top-level Plain parts are split, and all other parts pass through unchanged. Smiles
     * inside Styled parts were already split when their nested parts were built.
     */
    private fun splitSmiles(parts: List<ChatMessageTextPart>): List<ChatMessageTextPart> {
        val result = mutableListOf<ChatMessageTextPart>()
        for (part in parts) {
            if (part !is ChatMessageTextPart.Plain) {
                result += part
                continue
            }
            val text = part.text
            var cursor = 0
            for (match in smilePattern.findAll(text)) {
                if (match.range.first > cursor) {
                    result += ChatMessageTextPart.Plain(text.substring(cursor, match.range.first))
                }
                val file = match.groupValues[1]
                result += ChatMessageTextPart.Smile(file)
                cursor = match.range.last + 1
            }
            if (cursor < text.length) {
                result += ChatMessageTextPart.Plain(text.substring(cursor))
            }
        }
        return result
    }

    /**
     * Joins each run of consecutive Plain parts into one, keeping every other part in order. Plain
     * parts that are empty, alone or in a run, disappear because flushPlain emits only non-empty
     * text.
     */
    private fun mergeAdjacentPlain(parts: List<ChatMessageTextPart>): List<ChatMessageTextPart> {
        if (parts.isEmpty()) return parts
        val merged = mutableListOf<ChatMessageTextPart>()
        val plain = StringBuilder()
        fun flushPlain() {
            if (plain.isNotEmpty()) {
                merged += ChatMessageTextPart.Plain(plain.toString())
                plain.clear()
            }
        }
        for (part in parts) {
            when (part) {
                is ChatMessageTextPart.Plain -> plain.append(part.text)
                else -> {
                    flushPlain()
                    merged += part
                }
            }
        }
        flushPlain()
        return merged
    }

    /**
     * Leading characters matched by a punctuation pattern are split off as Plain, and the rest
     * goes to consumeUrlFromMatch. If no link comes back, the rest is Plain and the cursor jumps
     * to the match end. If a link comes back, the cursor stops right after its display text, so
     * any trimmed tail of the match is emitted as Plain with the next gap. E.g. a match at 10 of
     * length 20 with one punctuation character and 15 display characters puts the cursor at 26, so
     * characters 26..29 become Plain.
     */
    fun parseParts(text: String): List<ChatMessageTextPart> {
        if (text.isBlank()) return emptyList()
        // A blank URL pattern (see parseMentionsHashtagsAndUrls) finds no link either.
        if (urlPattern.pattern().isEmpty()) return listOf(ChatMessageTextPart.Plain(text))
        val matcher = urlPattern.matcher(text)
        val result = mutableListOf<ChatMessageTextPart>()
        var cursor = 0
        while (matcher.find()) {
            val start = matcher.start()
            val end = matcher.end()
            if (start > cursor) {
                result += ChatMessageTextPart.Plain(text.substring(cursor, start))
            }
            val raw = matcher.group() ?: ""
            val leadingPunct = Regex("").find(raw)?.value.orEmpty()
            val urlCore = raw.substring(leadingPunct.length)
            if (leadingPunct.isNotEmpty()) {
                result += ChatMessageTextPart.Plain(leadingPunct)
            }
            val link = consumeUrlFromMatch(urlCore)
            if (link == null) {
                result += ChatMessageTextPart.Plain(urlCore)
                cursor = end
                continue
            }
            result += ChatMessageTextPart.Link(link)
            cursor = start + leadingPunct.length + link.displayText.length
        }
        if (cursor < text.length) {
            result += ChatMessageTextPart.Plain(text.substring(cursor))
        }
        return result
    }

    /**
     * Only top-level Link parts are searched, so a link inside a Styled span is not found.
     */
    fun firstLinkUrl(text: String): String? =
        parseRichParts(text).filterIsInstance<ChatMessageTextPart.Link>().firstOrNull()?.link?.url

    /**
     * Trims and lowercases the host with Locale.ROOT; a null or blank host gives false. Otherwise
     * it is true when the host equals one of the fixed names or ends with one of the listed
     * suffixes, such as a subdomain of a listed domain.
     */
    fun isTrustedHost(hostname: String?): Boolean {
        val host = hostname?.trim()?.lowercase(Locale.ROOT).orEmpty()
        if (host.isEmpty()) return false
        if (host == "" || host.endsWith("") || host == "alpha-site.example" ||
            host.endsWith(".alpha-site.example") || host == "beta-host.example" ||
            host.endsWith(".beta-host.example")
        ) {
            return true
        }
        return false
    }

    /**
     * Checks run in this order: the http or https scheme, the host list, a lowercased "post" query
     * value fully matching the feed-post pattern, then the special short host, which reads a
     * username from a query value and has no path fallback. For other hosts the handle comes from
     * the third path segment when the first two match fixed names, or from the second segment when
     * the first matches. The handle must pass isMentionCandidate, or the result is null.
     */
    fun parseInternalFchatLink(raw: String?): FchatInternalLink? {
        val url = sanitizeHttpUrl(raw?.trim().orEmpty()) ?: return null
        val uri = Uri.parse(url)
        val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
        if (!isTrustedHost(host)) return null
        val feedPost = uri.getQueryParameter("post")?.trim()?.lowercase(Locale.ROOT).orEmpty()
        if (feedPost.matches(feedPostHashRegex)) {
            return FchatInternalLink.FeedPost(feedPost)
        }
        if (host == "short.gamma-site.example") {
            val username = uri.getQueryParameter("")?.trim()?.removePrefix("@").orEmpty()
            return if (username.isNotEmpty() && isMentionCandidate(username)) {
                FchatInternalLink.ProfileUsername(username)
            } else {
                null
            }
        }
        val segments = uri.pathSegments.orEmpty()
        val handle = when {
            segments.size >= 3 && segments[0].equals("", ignoreCase = true) &&
                segments[1].equals("", ignoreCase = true) -> segments[2]
            segments.size >= 2 && segments[0].equals("", ignoreCase = true) -> segments[1]
            else -> null
        }?.trim().orEmpty()
        if (handle.isEmpty() || !isMentionCandidate(handle)) return null
        return FchatInternalLink.ProfileUsername(handle)
    }

    /**
     * The target that parseInternalFchatLink resolves a URL to: a profile by username, or a feed
     * post by its hash.
     */
    sealed class FchatInternalLink {
        data class ProfileUsername(val username: String) : FchatInternalLink()
        data class FeedPost(val postHash: String) : FchatInternalLink()
    }

    private val feedPostHashRegex = Regex("", RegexOption.IGNORE_CASE)

    /**
     * Returns the trimmed string, as produced by Uri, only when its scheme is http or https in any
     * letter case. Blank input, any other scheme and any parse exception give null.
     */
    fun sanitizeHttpUrl(raw: String?): String? {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null
        return try {
            val uri = Uri.parse(value)
            val scheme = uri.scheme?.lowercase(Locale.ROOT)
            if (scheme != "http" && scheme != "https") return null
            uri.toString()
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Tries prefixes of the match from the longest down to four characters. Each prefix is cleaned
     * by a pattern and must still be at least four characters and a prefix of the match, and the
     * first one that normalises wins, so the longest acceptable URL is taken. The prefix check
     * lets parseParts count the display text from the start of the URL.
     */
    private fun consumeUrlFromMatch(rawMatch: String): ChatTextLink? {
        if (rawMatch.length < 4) return null
        for (end in rawMatch.length downTo 4) {
            val candidate = Regex("").replace(rawMatch.substring(0, end), "")
            if (candidate.length < 4 || !rawMatch.startsWith(candidate)) continue
            val normalized = normalizeChatHttpUrl(candidate) ?: continue
            return ChatTextLink(displayText = candidate, url = normalized)
        }
        return null
    }

    private fun normalizeChatHttpUrl(input: String): String? {
        val value = input.trim()
        if (value.isEmpty()) return null
        sanitizeHttpUrl(value)?.let { return it }
        val cleaned = value.trimStart(*charArrayOf())
            .trimEnd(*charArrayOf())
            .trim()
        if (cleaned.isEmpty()) return null
        if (cleaned.startsWith("", ignoreCase = true)) {
            return sanitizeHttpUrl("https://$cleaned")
        }
        if (cleaned.contains(Regex("", RegexOption.IGNORE_CASE))) {
            return sanitizeHttpUrl("https://$cleaned")
        }
        return null
    }

    /**
     * Lowercases the host and removes a fixed prefix. A host longer than 64 characters is cut to
     * its first 61 characters plus a suffix. On a parse exception the URL is returned unchanged.
     */
    fun shortHost(url: String): String =
        try {
            val host = Uri.parse(url).host.orEmpty().lowercase(Locale.ROOT).removePrefix("")
            if (host.length > 64) host.take(61) + "" else host
        } catch (_: Throwable) {
            url
        }
}
