/*
 * Shows the feed share copied string as a snackbar, suspending the calling coroutine until that
 * snackbar is dismissed.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import ru.bridelio.flowchat.R

@Suppress("NOTHING_TO_INLINE")
internal suspend inline fun showFeedShareCopiedSnackbar(mainSnackbar: SnackbarHostState, context: Context) {
    mainSnackbar.showSnackbar(context.getString(R.string.feed_share_copied))
}
