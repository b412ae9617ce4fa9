/*
 * Shows the localized share-copied string in a snackbar, suspending the caller until the snackbar
 * is dismissed or times out.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import ru.bridelio.flowchat.R

private suspend fun showShareCopied(snackbarHostState: SnackbarHostState, context: Context) {
    snackbarHostState.showSnackbar(
        context.getString(R.string.feed_share_copied),
    )
}
