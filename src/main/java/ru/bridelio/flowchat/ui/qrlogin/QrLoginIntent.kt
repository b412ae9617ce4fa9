/*
 * Moves a QR login token in and out of Android intents, reading it from incoming intents and
 * encoding it into an app deep link.
 */
package ru.bridelio.flowchat.ui.qrlogin

import android.content.Intent
import android.net.Uri
import ru.bridelio.flowchat.data.QrTokenParser

object QrLoginIntent {
    const val EXTRA_QR_TOKEN = "ru.bridelio.flowchat.extra.QR_TOKEN"
    const val APP_SCHEME_HOST = "qr-login"

    /**
     * Читает токен из intent: data URI или extra с сырым payload.
     */
    fun extractToken(intent: Intent?): String? {
        if (intent == null) return null

        val data = intent.data
        // A data URI is tried first with the URI parser and then as a raw string, and the first
        // non-null result wins.
        if (data != null) {
            QrTokenParser.parseFromUri(data)?.let { return it }
            QrTokenParser.parse(data.toString())?.let { return it }
        }

        // The extra is checked only when the data URI is absent or yields nothing.
        intent.getStringExtra(EXTRA_QR_TOKEN)?.let { raw ->
            QrTokenParser.parse(raw)?.let { return it }
        }

        return null
    }

    fun buildAppDeepLink(token: String): String =
        "flowchat://$APP_SCHEME_HOST?t=${Uri.encode(token)}"
}
