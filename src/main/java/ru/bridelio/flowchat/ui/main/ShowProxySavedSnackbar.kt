/*
 * Shows a snackbar with the localized proxy-saved message on the given host state, suspending
 * until it is dismissed.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import ru.bridelio.flowchat.R

internal suspend fun showProxySavedSnackbar(
    state: SnackbarHostState,
    context: Context,
) {
    state.showSnackbar(context.getString(R.string.settings_proxy_saved))
}
