/*
 * Tracks a single pending Yandex OAuth authorization and hands its result to registered listeners.
 * buildAuthorizeUrl must run first, because it stores a fresh state, the mode and the redirect URI
 * before it builds the URL. deliverCallback accepts a code only when its state matches. It then
 * clears the pending data, so the same state cannot succeed twice, and notifies every listener.
 */
package ru.bridelio.flowchat.data

import android.net.Uri
import java.security.SecureRandom

object YandexOAuthCoordinator {
    enum class Mode { LOGIN, LINK }

    data class OAuthResult(
        val code: String,
        val state: String,
        val redirectUri: String,
        val mode: Mode,
    )

    @Volatile
    private var pendingState: String? = null
    @Volatile
    private var pendingMode: Mode = Mode.LOGIN
    @Volatile
    private var pendingRedirectUri: String = ""

    private val listeners = mutableListOf<(OAuthResult) -> Unit>()

    fun buildAuthorizeUrl(config: YandexOAuthConfigResponse, mode: Mode): String {
        val state = randomState()
        // Starting a new authorization replaces any earlier pending one, so a callback that
        // carries the older state is then rejected.
        pendingState = state
        pendingMode = mode
        pendingRedirectUri = config.redirectUri
        return Uri.parse("https://oauth.yandex.ru/authorize")
            .buildUpon()
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("client_id", config.clientId)
            .appendQueryParameter("redirect_uri", config.redirectUri)
            .appendQueryParameter("state", state)
            .appendQueryParameter("scope", config.scope)
            .appendQueryParameter("force_confirm", if (mode == Mode.LINK) "yes" else "no")
            .build()
            .toString()
    }

    fun pendingRedirectUri(): String = pendingRedirectUri

    fun deliverCallback(code: String, state: String): Boolean {
        val s = pendingState ?: return false
        if (state != s) {
            return false
        }
        val mode = pendingMode
        val redirectUri = pendingRedirectUri
        clearPending()
        val result = OAuthResult(code, state, redirectUri, mode)
        // Iterates over a copy, so a listener can remove itself during dispatch without a
        // concurrent-modification error.
        listeners.toList().forEach { it(result) }
        return true
    }

    fun addListener(listener: (OAuthResult) -> Unit) {
        listeners += listener
    }

    fun removeListener(listener: (OAuthResult) -> Unit) {
        listeners -= listener
    }

    /**
     * pendingMode is not reset here; it is read only after a matching state, and buildAuthorizeUrl
     * always sets state and mode together.
     */
    fun clearPending() {
        pendingState = null
        pendingRedirectUri = ""
    }

    // OAuth state guards against CSRF, so it comes from a cryptographic source.
    private fun randomState(): String {
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        // 16 bytes give 32 lowercase hex characters, and %02x writes negative bytes as their
        // unsigned value.
        return bytes.joinToString("") { b -> "%02x".format(b) }
    }
}
