/*
 * Shows the nearby-permission-required string in a snackbar. The call suspends until that snackbar
 * is dismissed.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import ru.bridelio.flowchat.R

private suspend fun permissionDeniedSnackbar(
    snackbarHostState: SnackbarHostState,
    context: Context,
) {
    snackbarHostState.showSnackbar(
        context.getString(R.string.nearby_permission_required),
    )
}
