package ru.bridelio.flowchat.data

import org.json.JSONObject

/** Обработка remote WebRTC answer. */
suspend fun remoteAnswerApply(sdp: String, payload: JSONObject?) {
    val eng = ChatCallManager.ensureWebRtc()
    // The fallback applies only when payload itself is null.
    val answerType = payload?.optString("type") ?: "answer"
    eng.handleRemoteAnswer(sdp, answerType)
}
