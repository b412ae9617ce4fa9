package ru.bridelio.flowchat.data

import org.json.JSONObject

/** Передаёт сигнал звонка в [ChatCallManager]; ошибки обработки игнорируются. */
fun handlePushSignal(data: JSONObject) {
    // The failure is neither logged nor rethrown to the caller.
    try {
        ChatCallManager.handleSignal(data)
    } catch (e: Throwable) {
    }
}
