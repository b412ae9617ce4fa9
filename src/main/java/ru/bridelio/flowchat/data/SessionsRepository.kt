package ru.bridelio.flowchat.data

import okhttp3.OkHttpClient

/** The account's signed-in devices and web sessions, and ending them. */
class SessionsRepository(
    client: OkHttpClient = FlowChatHttp.newClient(),
) {
    private val api = FlowChatHttp.newRetrofit(client).create(SessionsApi::class.java)

    /** A reply without a sessions list reads as no sessions. */
    suspend fun loadSessions(): List<UserSessionDto> =
        api.list().decodeOkBody(SessionsListResponse::class.java).sessions.orEmpty()

    /** wasCurrent in the reply means this device's own session ended. */
    suspend fun revokeSession(sessionId: Int): SessionActionResponse =
        api.action(SessionActionBody(action = "revoke", id = sessionId))
            .decodeOkBody(SessionActionResponse::class.java)

    /** Ends every session but this device's one. */
    suspend fun revokeOtherSessions(): SessionActionResponse =
        api.action(SessionActionBody(action = "revoke_others"))
            .decodeOkBody(SessionActionResponse::class.java)
}
