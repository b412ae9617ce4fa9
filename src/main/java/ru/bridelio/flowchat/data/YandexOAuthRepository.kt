/*
 * Calls the server's Yandex OAuth endpoints through a Retrofit proxy and turns each reply into a
 * result or an ApiException. Every call first checks the mobile key baked into the build. A reply
 * with a non-2xx status, no body or a body whose ok is false becomes an ApiException whose message
 * is picked from the server's error code. Only a login that returns both a user and cookies writes
 * to the session store.
 */
package ru.bridelio.flowchat.data

import okhttp3.OkHttpClient
import retrofit2.Response
import ru.bridelio.flowchat.BuildConfig

class YandexOAuthRepository(
    private val sessionStore: SessionStore,
    client: OkHttpClient = FlowChatHttp.newClient(),
) {
    /**
     * Built once per repository from the client passed in, so every call shares that client.
     */
    private val api = FlowChatHttp.newRetrofit(client).create(YandexOAuthApi::class.java)

    suspend fun loadConfig(): YandexOAuthConfigResponse =
        unwrapConfig { api.loadConfig() }

    suspend fun loginWithCode(code: String, redirectUri: String): YandexOAuthResultResponse =
        unwrapOAuth {
            api.completeOAuth(
                YandexOAuthCompleteBody(code = code, redirectUri = redirectUri, mode = "login"),
            )
        }.also { response ->
            val user = response.user ?: return@also
            val cookie = response.cookies ?: return@also
            sessionStore.save(user, cookie)
        }

    suspend fun linkWithCode(code: String, redirectUri: String) {
        // The result body is dropped, so success is signalled only by returning without an
        // exception.
        unwrapOAuth {
            api.completeOAuth(
                YandexOAuthCompleteBody(code = code, redirectUri = redirectUri, mode = "link"),
            )
        }
    }

    suspend fun unlink() {
        requireMobileKey()
        // Unlike the other calls, the server's own message is not passed on, so unknown codes
        // always get the generic text.
        val response = api.unlink(YandexLinkBody(action = "unlink"))
        val body = response.body()
        if (!response.isSuccessful || body == null || !body.ok) {
            throw ApiException(
                code = body?.error,
                message = yandexErrorMessage(body?.error),
                httpStatus = response.code(),
            )
        }
    }

    private suspend fun unwrapConfig(
        block: suspend () -> Response<YandexOAuthConfigResponse>,
    ): YandexOAuthConfigResponse {
        requireMobileKey()
        val response = block()
        val body = response.body()
        if (!response.isSuccessful || body == null || !body.ok) {
            throw ApiException(
                code = body?.error,
                message = yandexErrorMessage(body?.error),
                httpStatus = response.code(),
            )
        }
        return body
    }

    private suspend fun unwrapOAuth(
        block: suspend () -> Response<YandexOAuthResultResponse>,
    ): YandexOAuthResultResponse {
        requireMobileKey()
        val response = block()
        val body = response.body()
        if (!response.isSuccessful || body == null || !body.ok) {
            throw ApiException(
                code = body?.error,
                message = yandexErrorMessage(body?.error, body?.message),
                httpStatus = response.code(),
            )
        }
        return body
    }

    // Requests are refused before any call when the build carries no mobile key.
    private fun requireMobileKey() {
        if (BuildConfig.FLOWCHAT_MOBILE_KEY.isBlank()) {
            throw ApiException("mobile_key_missing", "Укажите flowchat.mobile.key в local.properties", 0)
        }
    }

    /**
     * For example, "denied" always gives its fixed text, while an unmapped code with server
     * message "x" gives "x", and a null or blank message gives the generic failure text.
     */
    private fun yandexErrorMessage(code: String?, serverMessage: String? = null): String = when (code) {
        "denied" -> "Авторизация отменена"
        "state" -> "Ошибка безопасности. Попробуйте снова."
        "disabled" -> "Вход через Яндекс временно недоступен"
        "not_linked" -> "Яндекс ID не привязан"
        "already_linked" -> "Яндекс ID уже привязан"
        "yandex_taken" -> "Этот Яндекс ID уже привязан к другому аккаунту"
        "account_blocked" -> "Аккаунт заблокирован"
        "auth" -> "Нужно войти в аккаунт снова"
        else -> serverMessage?.takeIf { it.isNotBlank() } ?: "Не удалось войти через Яндекс"
    }
}
