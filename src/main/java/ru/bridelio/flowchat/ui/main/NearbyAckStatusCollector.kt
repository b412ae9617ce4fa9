/*
 * Hands each nearby acknowledgement event to the view model's onNearbyAck as a message id and
 * status pair, unfiltered.
 */
package ru.bridelio.flowchat.ui.main

import kotlinx.coroutines.flow.FlowCollector
import ru.bridelio.flowchat.transport.ble.NearbyAckEvent

internal class NearbyAckStatusCollector(
    private val viewModel: ChatsViewModel,
) : FlowCollector<NearbyAckEvent> {

    override suspend fun emit(value: NearbyAckEvent) {
        viewModel.onNearbyAck(value.messageId, value.status)
    }
}
