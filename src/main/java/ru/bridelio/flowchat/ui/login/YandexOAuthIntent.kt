/*
 * Converts between the OAuth callback deep link and a code/state pair; parse and buildDeepLink use
 * the same scheme, host and parameter names.
 */
package ru.bridelio.flowchat.ui.login

import android.content.Intent
import android.net.Uri

/** Deep link из браузера после авторизации Yandex ID: flowchat://yandex-oauth?code=…&state=… */
object YandexOAuthIntent {
    const val HOST = "yandex-oauth"

    fun parse(intent: Intent?): Pair<String, String>? {
        val uri = intent?.data ?: return null
        if (uri.scheme != "flowchat" || uri.host != HOST) return null
        val code = uri.getQueryParameter("code")?.trim().orEmpty()
        val state = uri.getQueryParameter("state")?.trim().orEmpty()
        // Blank values count as missing: code="  " trims to empty, so the whole link yields null.
        if (code.isEmpty() || state.isEmpty()) return null
        return code to state
    }

    fun buildDeepLink(code: String, state: String): Uri =
        Uri.parse("flowchat://$HOST").buildUpon()
            .appendQueryParameter("code", code)
            .appendQueryParameter("state", state)
            .build()
}
