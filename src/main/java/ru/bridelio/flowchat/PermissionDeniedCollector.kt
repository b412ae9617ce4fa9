/*
 * A flow collector that shows a localized snackbar saying the microphone permission was denied,
 * once for each emission.
 */
package ru.bridelio.flowchat

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

class PermissionDeniedCollector(
    private val rootSnackbar: SnackbarHostState,
    private val localizedContext: Context
) : FlowCollector<Unit> {

    /**
     * showSnackbar suspends until the snackbar is dismissed, so later emissions wait for the
     * current one to close.
     */
    override suspend fun emit(value: Unit) {
        rootSnackbar.showSnackbar(
            localizedContext.getString(R.string.calls_mic_permission_denied)
        )
    }
}
