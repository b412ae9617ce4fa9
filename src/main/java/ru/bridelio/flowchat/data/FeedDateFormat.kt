/*
 * Turns timestamp strings into a date key and hour:minute text and labels dates relative to today
 * for display; parse is the shared step, and each string formatter returns an empty string when
 * parsing fails.
 */
package ru.bridelio.flowchat.data

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** Парсинг ISO-даты и форматирование для отображения. */
object FeedDateFormat {
    data class ParsedDateTime(
        val ymd: String,
        val timeHm: String,
    )

    private val inputPatterns = listOf(
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
        DateTimeFormatter.ISO_DATE_TIME,
    )
    private val outDate = DateTimeFormatter.ofPattern("dd.MM.yyyy")
    private val outShortDate = DateTimeFormatter.ofPattern("dd.MM.yy")

    fun parse(iso: String?): ParsedDateTime? {
        if (iso.isNullOrBlank()) return null
        /**
         * Spaces become 'T' and everything from the first '.' is dropped, so fractional seconds
         * and anything after them never reach the patterns.
         */
        val normalized = iso.trim()
            .replace(' ', 'T')
            .substringBefore('.')
        var dt: LocalDateTime? = null
        /**
         * Patterns are tried in order and the first success wins; parse errors are swallowed so
         * null means the input is unusable.
         */
        for (fmt in inputPatterns) {
            dt = try {
                LocalDateTime.parse(normalized, fmt)
            } catch (e: Throwable) {
                null
            }
            if (dt != null) break
        }
        if (dt == null) return null
        return ParsedDateTime(
            ymd = dt.toLocalDate().format(DateTimeFormatter.ISO_LOCAL_DATE),
            timeHm = String.format("%02d:%02d", dt.hour, dt.minute),
        )
    }

    fun ymdFromIso(iso: String?): String = parse(iso)?.ymd ?: ""

    fun formatTimeOnly(iso: String?): String = parse(iso)?.timeHm ?: ""

    fun formatDaySeparator(ymd: String): String {
        if (ymd.isBlank()) return ""
        // Compared with the device's current date in its default zone, so the same ymd reads
        // "Сегодня" one day, "Вчера" the next, and dd.MM.yy after that.
        val today = LocalDate.now()
        val date = try {
            LocalDate.parse(ymd)
        } catch (e: Throwable) {
            return ymd
        }
        return when (date) {
            today -> "Сегодня"
            today.minusDays(1) -> "Вчера"
            else -> date.format(outShortDate)
        }
    }

    fun format(iso: String?): String {
        val parsed = parse(iso) ?: return ""
        val day = formatDaySeparator(parsed.ymd)
        return if (day.isBlank()) parsed.timeHm else "$day, ${parsed.timeHm}"
    }
}
