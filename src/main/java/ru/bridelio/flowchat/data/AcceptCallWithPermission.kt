package ru.bridelio.flowchat.data

import android.content.Context

private suspend fun acceptCallWithPermission(ctx: Context, st: CallUiState) {
    // If permission is refused, this returns quietly and acceptCallInternal is never reached.
    if (!CallPermissionBridge.ensureForCall(ctx, st.isVideo)) return
    ChatCallManager.acceptCallInternal()
}
