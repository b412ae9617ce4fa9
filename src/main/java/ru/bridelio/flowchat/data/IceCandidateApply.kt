package ru.bridelio.flowchat.data

import org.json.JSONObject

/** Обработка WebRTC ice_candidate. */
suspend fun iceCandidateApply(p: JSONObject) {
    val eng = ChatCallManager.ensureWebRtc()
    // The whole payload goes to the engine; no fields are checked here.
    eng.addIceCandidate(p)
}
