/*
 * Shows the error's own message in a snackbar, or the generic feed error text when it has none.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import ru.bridelio.flowchat.R

internal suspend fun showPrivacyError(
    snackbarHostState: SnackbarHostState,
    error: Throwable,
    context: Context,
) {
    snackbarHostState.showSnackbar(error.message ?: context.getString(R.string.feed_error_generic))
}
