/*
 * Shows a snackbar with the localized proxy-host-required message and suspends until the snackbar
 * is dismissed.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import ru.bridelio.flowchat.R

internal suspend fun showProxyHostRequiredSnackbar(
    state: SnackbarHostState,
    context: Context,
) {
    state.showSnackbar(context.getString(R.string.settings_proxy_host_required))
}
