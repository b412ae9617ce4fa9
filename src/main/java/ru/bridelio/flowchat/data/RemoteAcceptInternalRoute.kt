package ru.bridelio.flowchat.data

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun remoteAcceptInternalRoute(st: CallUiState) {
    val cur = ChatCallManager._state.value
    val speakerChoice = cur?.speakerOn == true
    // Without a socket client nothing is sent and state is untouched.
    val client = ChatCallManager.wsClient ?: return
    val localVideoStarted = Ref.BooleanRef()
    // The offer runs on Dispatchers.Default; the state update and audio routing follow after it.
    withContext(Dispatchers.Default) {
        remoteAcceptOffer(speakerChoice, st, localVideoStarted, client)
    }
    if (localVideoStarted.element) {
        ChatCallManager._state.value = ChatCallManager._state.value?.copy(localVideoOn = true)
    }
    ChatCallManager.applyCallAudioRoute()
}
