package ru.bridelio.flowchat.data

/** Лог звонка в чат; ошибки отправки игнорируются. */
internal suspend fun sendCallLog(client: ChatWebSocketClient, state: CallUiState, body: String) {
    // A failed send never throws to the caller.
    runCatching { client.sendChatMessage(state.chatHash, body) }
}
