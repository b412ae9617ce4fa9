package ru.bridelio.flowchat.data

import org.json.JSONObject

/** Обработка remote WebRTC offer. */
suspend fun remoteOfferAnswer(sdp: String, payload: JSONObject?) {
    val eng = ChatCallManager.ensureWebRtc()
    // The fallback applies only when payload itself is null.
    val sdpType = payload?.optString("type") ?: "offer"
    eng.handleRemoteOffer(sdp, sdpType)
    // The remote offer is applied first; a null answer sends nothing.
    eng.createAnswer()?.let { sd ->
        ChatCallManager.wsClient?.sendWebRtcSignal(
            ChatCallManager._state.value?.chatHash.orEmpty(),
            ChatCallManager._state.value?.callId.orEmpty(),
            "answer",
            ChatCallManager._state.value?.media ?: "audio",
            JSONObject()
                .put("type", sd.type.canonicalForm())
                .put("sdp", sd.description),
        )
    }
}
