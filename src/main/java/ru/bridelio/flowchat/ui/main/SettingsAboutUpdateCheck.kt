/*
 * Runs an update check, then reports the result in a snackbar unless an update was found.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.AppUpdateManager
import ru.bridelio.flowchat.data.FlowChatHttp

suspend fun settingsAboutUpdateCheck(
    context: Context,
    snackbarHostState: SnackbarHostState,
) {
    AppUpdateManager.checkForUpdate(context, FlowChatHttp.newClient(), true, true)
    // Reads the shared state after the check returns: an update takes priority over an error, and
    // the no-update message shows only when both are null.
    val value = AppUpdateManager.state.value
    if (value.update != null) {
    } else if (value.error != null) {
        snackbarHostState.showSnackbar(value.error!!)
    } else {
        snackbarHostState.showSnackbar(context.getString(R.string.app_update_none))
    }
}
