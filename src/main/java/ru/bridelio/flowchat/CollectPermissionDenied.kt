/*
 * Shows a snackbar for each permission-denied signal from CallPermissionBridge, and suspends until
 * that flow completes or the caller is cancelled.
 */
package ru.bridelio.flowchat

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import ru.bridelio.flowchat.data.CallPermissionBridge

suspend fun collectPermissionDenied(
    rootSnackbar: SnackbarHostState,
    localizedContext: Context
) {
    CallPermissionBridge.permissionDenied.collect(
        PermissionDeniedCollector(rootSnackbar, localizedContext)
    )
}
