/*
 * With a saved session, handles a notification launch by reopening the call screen or accepting
 * the named call once permissions are granted, then clears the activity's stored intent.
 */
package ru.bridelio.flowchat

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import ru.bridelio.flowchat.data.CallPermissionBridge
import ru.bridelio.flowchat.data.ChatCallManager
import ru.bridelio.flowchat.data.SavedSession

internal suspend fun handleCallFromNotification(
    acceptCallFromNotification: Boolean,
    incomingCallId: String?,
    app: MainActivity,
    rootSnackbar: SnackbarHostState,
    localizedContext: Context,
    showCallUi: Boolean,
    session: State<SavedSession?>
) {
    // With no saved session nothing runs, so latestIntent is also kept.
    if (session.value == null) {
        return
    }
    when {
        !acceptCallFromNotification || incomingCallId.isNullOrBlank() -> {
            // The call screen is un-minimized only when the UI was requested or a call state
            // already exists.
            if (showCallUi || ChatCallManager.state.value != null) {
                ChatCallManager.setMinimized(false)
            }
        }
        else -> {
            // A missing call state counts as audio, so only audio permissions are requested.
            val video = ChatCallManager.state.value?.isVideo == true
            if (CallPermissionBridge.ensureForCall(app, video)) {
                val accepted = ChatCallManager.acceptCallFromNotification(incomingCallId)
                if (!accepted) {
                    rootSnackbar.showSnackbar(localizedContext.getString(R.string.calls_already_ended))
                }
            }
        }
    }
    // A plain launch with neither flag set leaves latestIntent untouched.
    if (acceptCallFromNotification || showCallUi) {
        app.latestIntent = null
    }
}
