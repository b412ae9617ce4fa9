package ru.bridelio.flowchat.data

import kotlinx.coroutines.delay

/** Закрывает сокет, если подключение не завершилось за 25 с. */
internal suspend fun ChatWebSocketClient.connectTimeout() {
    delay(25_000)
    // Only a socket still Connecting after the wait is closed.
    if (_connectionState.value != WsConnectionState.Connecting) return
    val s = activeSocket
    if (s != null) s.close(1000, "connect timeout")
}
