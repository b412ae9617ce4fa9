package ru.bridelio.flowchat.data

import okhttp3.OkHttpClient

/**
 * Privacy settings (who may write, who sees bio, avatar and posts). Both calls return the
 * settings as the server holds them after the call.
 */
class PrivacyRepository(
    client: OkHttpClient = FlowChatHttp.newClient(),
) {
    private val api = FlowChatHttp.newRetrofit(client).create(PrivacyApi::class.java)

    suspend fun loadSettings(): PrivacySettingsResponse =
        api.getSettings().decodeOkBody(PrivacySettingsResponse::class.java)

    /** Only the non-null fields of [body] are sent, so it changes just those settings. */
    suspend fun updateSettings(body: PrivacyUpdateBody): PrivacySettingsResponse =
        api.updateSettings(body).decodeOkBody(PrivacySettingsResponse::class.java)
}
