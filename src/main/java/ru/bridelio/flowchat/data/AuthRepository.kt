/*
 * Runs the sign-in steps over AuthApi, normalising input before each call. Every call goes through
 * unwrap, which turns a failed HTTP reply or a body with ok false into ApiException, so callers
 * only ever receive successful GateResponse values. When a reply carries both user and cookies, it
 * is persisted to SessionStore. resetSession clears the FlowChatHttp cookies.
 */
package ru.bridelio.flowchat.data

import okhttp3.OkHttpClient

import retrofit2.Response

class AuthRepository(
    private val sessionStore: SessionStore,
    private val client: OkHttpClient = FlowChatHttp.newClient(),
) {
    private val api: AuthApi = FlowChatHttp.newRetrofit(client).create(AuthApi::class.java)

    fun resetSession() {
        FlowChatHttp.resetCookies()
    }

    suspend fun sendCode(email: String): GateResponse =
        unwrap { api.sendCode(EmailBody(email.trim().lowercase())) }

    suspend fun resendCode(): GateResponse =
        unwrap { api.resendCode() }

    suspend fun verifyCode(code: String): GateResponse {
        // Keeps only digits, so "12 34-56" becomes "123456". Input with no digits is still sent,
        // as an empty code.
        val digits = code.filter { it.isDigit() }
        val response = unwrap { api.verifyCode(CodeBody(digits)) }
        // The session is saved only when next is "done" and both user and cookies are present. Any
        // other reply is just returned, so the caller can move to the next step.
        if (response.ok && response.next == "done" && response.user != null && response.cookies != null) {
            sessionStore.save(response.user, response.cookies)
        }
        return response
    }

    suspend fun submitPassword(password: String): GateResponse {
        val response = unwrap { api.submitPassword(PasswordBody(password)) }
        // Unlike verifyCode, this does not check next: any ok reply with user and cookies is
        // saved.
        if (response.ok && response.user != null && response.cookies != null) {
            sessionStore.save(response.user, response.cookies)
        }
        return response
    }

    suspend fun submitProfile(firstName: String, lastName: String): GateResponse {
        val response = unwrap {
            // The third ProfileBody argument is always true here.
            api.submitProfile(ProfileBody(firstName.trim(), lastName.trim(), true))
        }
        if (response.ok && response.user != null && response.cookies != null) {
            sessionStore.save(response.user, response.cookies)
        }
        return response
    }

    private suspend fun unwrap(block: suspend () -> Response<GateResponse>): GateResponse {
        // The mobile key is baked in at build time; an empty one means the build is misconfigured.
        if ("YOUR_MOBILE_KEY".isBlank()) {
            throw ApiException(
                "mobile_key_missing",
                "Укажите flowchat.mobile.key в local.properties",
                0,
            )
        }
        val response = block()
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            // On a non-2xx status or a missing body, the server's error and message are used if a
            // message came back. Otherwise the error becomes "http_<status>", for example
            // "http_500".
            if (body?.message != null) {
                throw ApiException(body.error, body.message, response.code())
            }
            throw ApiException(
                "http_${response.code()}",
                "Ошибка сервера (${response.code()})",
                response.code(),
            )
        }
        // On a 2xx reply with ok false, a missing message falls back to defaultMessage for the
        // error code.
        if (!body.ok) {
            throw ApiException(
                body.error,
                body.message ?: defaultMessage(body.error),
                response.code(),
            )
        }
        return body
    }

    /**
     * Error codes not listed here, or a null code, get the generic message.
     */
    private fun defaultMessage(error: String?): String = when (error) {
        "expired" -> "Срок кода истёк. Запросите новый."
        "too_soon" -> "Повторная отправка возможна через минуту."
        "wrong_code" -> "Неверный код"
        "wrong_password" -> "Неверный пароль"
        "mobile_forbidden" -> "Неверный ключ приложения"
        "bad_email" -> "Введите корректный email"
        else -> "Произошла ошибка. Попробуйте позже."
    }
}
