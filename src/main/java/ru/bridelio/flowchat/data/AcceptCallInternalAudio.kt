package ru.bridelio.flowchat.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun acceptCallInternalAudio(st: CallUiState) {
    // A missing call state counts as speaker off.
    val willUseSpeaker = ChatCallManager._state.value?.speakerOn == true
    val localVideoNow =
        withContext(Dispatchers.Default) {
            // Audio is reset before the engine is created, using the speaker choice read above.
            ChatCallManager.resetAudioBeforeWebRtc(willUseSpeaker)
            val engine = ChatCallManager.ensureWebRtc()
            engine.prepareCallee(st.media, willUseSpeaker) { payload ->
                ChatCallManager.wsClient?.sendWebRtcSignal(
                    chatHash = st.chatHash,
                    callId = st.callId,
                    signal = payload.type,
                    callType = st.media,
                    sdp = payload.payload
                )
            }
            val hasVideo = engine.hasLocalVideo()
            // The accept signal goes out only after prepareCallee returns; without wsClient,
            // nothing is sent.
            ChatCallManager.wsClient?.sendWebRtcSignal(
                chatHash = st.chatHash,
                callId = st.callId,
                signal = "accept",
                callType = st.media,
                targetHash = st.peerHash
            )
            hasVideo
        }
    // This only ever sets localVideoActive true; false leaves the state as it was.
    if (localVideoNow) {
        ChatCallManager._state.value = ChatCallManager._state.value?.copy(
            localVideoActive = true
        )
    }
    // The route is applied last, after the engine setup finishes.
    ChatCallManager.applyCallAudioRoute()
}
