/*
 * Shows the given text unchanged in a snackbar, suspending until dismissed.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.material3.SnackbarHostState

internal suspend fun showMessageSnackbar(snackbarHostState: SnackbarHostState, msg: String) {
    snackbarHostState.showSnackbar(msg)
}
