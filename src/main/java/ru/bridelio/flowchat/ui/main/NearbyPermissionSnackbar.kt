/*
 * Shows the nearby-permission-required message from string resources in the given snackbar host,
 * suspending until the snackbar is dismissed.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import ru.bridelio.flowchat.R

suspend fun showNearbyPermissionRequired(
    snackbarHostState: SnackbarHostState,
    context: Context,
) {
    snackbarHostState.showSnackbar(context.getString(R.string.nearby_permission_required))
}
