package ru.bridelio.flowchat.data

import android.net.Uri
import ru.bridelio.flowchat.ui.qrlogin.QrLoginIntent

/**
 * Finds the web sign-in token in a scanned QR payload or a deep link: the "t" parameter of
 * flowchat://qr-login?t=…, or a bare token. Anything else, such as other deep links, gives null.
 */
object QrTokenParser {
    /** Tokens are URL-safe text; the bounds keep stray words and whole pages out. */
    private val tokenPattern = Regex("^[A-Za-z0-9_\\-.~]{16,512}$")

    fun parseFromUri(uri: Uri): String? {
        if (!uri.scheme.equals("flowchat", ignoreCase = true)) return null
        if (!uri.host.equals(QrLoginIntent.APP_SCHEME_HOST, ignoreCase = true)) return null
        return uri.getQueryParameter("t")?.trim()?.takeIf { tokenPattern.matches(it) }
    }

    fun parse(raw: String): String? {
        val text = raw.trim()
        if (text.contains("://")) return runCatching { parseFromUri(Uri.parse(text)) }.getOrNull()
        return text.takeIf { tokenPattern.matches(it) }
    }
}
