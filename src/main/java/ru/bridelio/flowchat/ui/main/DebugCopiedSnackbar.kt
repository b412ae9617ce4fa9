/*
 * Shows a snackbar with the localized settings_debug_copied text and suspends until it is
 * dismissed.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import ru.bridelio.flowchat.R

suspend fun showDebugCopiedSnackbar(snackbarHostState: SnackbarHostState, context: Context) {
    snackbarHostState.showSnackbar(context.getString(R.string.settings_debug_copied))
}
