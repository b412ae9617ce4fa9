package ru.bridelio.flowchat.data

import okhttp3.OkHttpClient

/** Confirms a web or desktop sign-in shown as a QR code, on behalf of the signed-in account. */
class QrLoginRepository(
    client: OkHttpClient = FlowChatHttp.newClient(),
) {
    private val api = FlowChatHttp.newRetrofit(client).create(QrLoginApi::class.java)
    private val replyAdapter = FlowChatHttp.moshi.adapter(QrLoginConfirmResponse::class.java)

    /**
     * Throws ApiException unless the server answers ok; the code password_required asks for the
     * account's 2FA password, sent as [password] on the next try.
     */
    suspend fun confirm(token: String, session: SavedSession, password: String?): QrLoginConfirmResponse {
        val response = api.confirm(
            QrLoginConfirmBody(
                token = token.trim(),
                userId = session.userId,
                userHash = session.userHash,
                password = password,
            ),
        )
        // Refusals may come with a non-2xx status, and then the reply is in the error body.
        val reply = response.body()
            ?: response.errorBody()?.use { body -> runCatching { replyAdapter.fromJson(body.string()) }.getOrNull() }
        if (response.isSuccessful && reply != null && reply.ok) return reply
        val error = reply?.error?.takeIf { it.isNotBlank() }
        throw ApiException(
            error ?: "http_${response.code()}",
            reply?.message?.takeIf { it.isNotBlank() } ?: when (error) {
                "password_required" -> "Введите пароль двухэтапной проверки"
                "wrong_password" -> "Неверный пароль"
                null -> "Ошибка сервера (${response.code()})"
                else -> "Не удалось подтвердить вход"
            },
            response.code(),
        )
    }
}
