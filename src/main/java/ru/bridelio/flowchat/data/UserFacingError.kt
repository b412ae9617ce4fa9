/*
 * Turns a raw error text into a short Russian message by checking substrings, mostly in lowercase,
 * in a fixed order. The first match wins, so a text containing both "socket" and "401" is reported
 * as a lost connection. Text that matches nothing is cut to 140 characters.
 */
package ru.bridelio.flowchat.data

/** Понятные тексты ошибок для пользователя вместо сырых HTTP/сокет-сообщений. */
object UserFacingError {
    fun message(raw: String?): String {
        val r = raw.orEmpty()
        // A null or whitespace-only input gets the generic failure text.
        if (r.isBlank()) return "Не удалось выполнить действие"
        val low = r.lowercase()
        return when {
            r.contains("1006") || low.contains("eof") || low.contains("socket") || low.contains("websocket") ->
                "Соединение потеряно. Пробуем переподключиться…"
            low.contains("offline") || low.contains("unable to resolve") || low.contains("unknown host") ->
                "Нет сети"
            low.contains("timeout") || low.contains("timed out") -> "Сервер не отвечает. Попробуйте ещё раз"
            r.contains("401") || low.contains("unauthorized") -> "Сессия истекла. Войдите снова"
            else -> r.take(140)
        }
    }
}
