package ru.bridelio.flowchat.data

import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** Старт WebRTC и отправка SDP offer. */
suspend fun remoteAcceptOffer(
    speakerChoice: Boolean,
    st: CallUiState,
    localVideoStarted: Ref.BooleanRef,
    client: ChatWebSocketClient,
) {
    // Audio is reset before the engine is obtained or prepared.
    ChatCallManager.resetAudioBeforeWebRtc(speakerChoice)
    val eng = ChatCallManager.ensureWebRtc()
    // Engine-produced signals are forwarded with this call's chat hash, call id and media.
    eng.prepareCaller(st.media, speakerChoice) { o ->
        client.sendWebRtcSignal(st.chatHash, st.callId, o.type, st.media, o.payload)
    }
    // Read here, but applied to UI state by the caller after this returns.
    localVideoStarted.element = eng.hasLocalVideo()
    // A null offer sends nothing.
    eng.createOffer()?.let { sd ->
        client.sendWebRtcSignal(
            st.chatHash,
            st.callId,
            "offer",
            st.media,
            JSONObject()
                .put("type", sd.type.canonicalForm())
                .put("sdp", sd.description),
        )
    }
}
