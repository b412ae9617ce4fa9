/*
 * Places a Material3 SnackbarHost for the given state, so snackbars shown through that state
 * appear here.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

@Composable
@Suppress("NOTHING_TO_INLINE")
internal inline fun MainSnackbarHost(mainSnackbar: SnackbarHostState) {
    SnackbarHost(mainSnackbar)
}
