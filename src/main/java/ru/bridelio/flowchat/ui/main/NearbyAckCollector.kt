/*
 * Passes each nearby acknowledgement event's message id and status straight to the view model's
 * onNearbyAck, with no filtering.
 */
package ru.bridelio.flowchat.ui.main

import kotlinx.coroutines.flow.FlowCollector
import ru.bridelio.flowchat.transport.ble.NearbyAckEvent

internal class NearbyAckCollector(
    private val viewModel: ChatsViewModel,
) : FlowCollector<NearbyAckEvent> {

    override suspend fun emit(value: NearbyAckEvent) {
        viewModel.onNearbyAck(value.messageId, value.status)
    }
}
