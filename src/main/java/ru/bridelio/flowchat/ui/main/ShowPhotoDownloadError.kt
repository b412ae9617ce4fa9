/*
 * Shows the given message in a snackbar, suspending until it is dismissed.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.material3.SnackbarHostState

private suspend fun showPhotoDownloadError(snackbarHostState: SnackbarHostState, msg: String) {
    snackbarHostState.showSnackbar(msg)
}
