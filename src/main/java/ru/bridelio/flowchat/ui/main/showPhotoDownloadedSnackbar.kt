/*
 * Shows the localized photo-downloaded message in a snackbar and suspends until it is dismissed or
 * times out.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import ru.bridelio.flowchat.R

internal suspend fun showPhotoDownloadedSnackbar(
    snackbarHostState: SnackbarHostState,
    context: Context,
) {
    snackbarHostState.showSnackbar(
        context
            .getString(R.string.chats_photo_downloaded)
    )
}
