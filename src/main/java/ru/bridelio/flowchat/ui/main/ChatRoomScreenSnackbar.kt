/*
 * Shows a message on the given snackbar host, suspending until it is dismissed.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.material3.SnackbarHostState

internal suspend fun showChatRoomSnackbar(
    snackbarHostState: SnackbarHostState,
    msg: String,
) {
    snackbarHostState.showSnackbar(msg)
}
