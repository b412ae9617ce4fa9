/*
 * Shows a snackbar with the localized message that a stickers URL is required, and suspends until
 * the snackbar is dismissed.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import ru.bridelio.flowchat.R

internal suspend fun showAttachStickersUrlRequiredSnackbar(
    snackbarHostState: SnackbarHostState,
    context: Context,
) {
    snackbarHostState.showSnackbar(
        context
            .getString(R.string.chats_attach_telegram_stickers_url_required)
    )
}
