package ru.bridelio.flowchat.data

import okhttp3.OkHttpClient

/**
 * Security settings of the signed-in account (2FA, login notices, last seen, premium badge). Both
 * calls return the settings as the server holds them after the call.
 */
class SecurityRepository(
    client: OkHttpClient = FlowChatHttp.newClient(),
) {
    private val api = FlowChatHttp.newRetrofit(client).create(SecurityApi::class.java)

    suspend fun loadSettings(): SecuritySettingsResponse =
        api.getSettings().decodeOkBody(SecuritySettingsResponse::class.java)

    /** Only the non-null fields of [body] are sent, so it changes just those settings. */
    suspend fun updateSettings(body: SecurityUpdateBody): SecuritySettingsResponse =
        api.updateSettings(body).decodeOkBody(SecuritySettingsResponse::class.java)
}
