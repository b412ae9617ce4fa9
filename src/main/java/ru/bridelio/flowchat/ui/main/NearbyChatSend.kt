/*
 * Sends nearby chat text and reacts to the transport result. The draft is cleared when the send is
 * accepted, or when it fails temporarily for any reason other than no_peer or no_route.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.transport.TransportSendResult
import ru.bridelio.flowchat.transport.ble.BleExperimentalController

internal suspend fun sendNearbyChatMessage(
    controller: BleExperimentalController,
    text: String,
    snackbarHostState: SnackbarHostState,
    context: Context,
    draft: MutableState<String>,
) {
    // showSnackbar suspends until the snackbar is dismissed, so this function returns only after
    // that.
    when (val result = controller.sendNearbyMessage(text)) {
        is TransportSendResult.Accepted -> draft.value = ""
        is TransportSendResult.TemporaryFailure ->
            when (result.reason) {
                "no_peer", "no_route" ->
                    snackbarHostState.showSnackbar(context.getString(R.string.nearby_delivery_failed))
                else -> draft.value = ""
            }
        is TransportSendResult.PermanentFailure ->
            if (result.reason == "too_large") {
                // Other permanent failures keep the draft and show nothing.
                snackbarHostState.showSnackbar(context.getString(R.string.nearby_too_large))
            }
    }
}
