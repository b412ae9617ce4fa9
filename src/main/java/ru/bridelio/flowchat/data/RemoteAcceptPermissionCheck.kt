package ru.bridelio.flowchat.data

import android.content.Context

/** После принятия удалённой стороны — проверить разрешения. */
suspend fun remoteAcceptPermissionCheck(ctx: Context, st: CallUiState) {
    val need = st.isVideo
    val ok = CallPermissionBridge.ensureForCall(ctx, need)
    // Refused permissions end the call instead of continuing the remote accept.
    if (!ok) {
        ChatCallManager.hangup()
        return
    }
    ChatCallManager.handleRemoteAcceptInternal()
}
