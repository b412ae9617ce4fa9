/*
 * Passes nearby inbound events to the view model's onNearbyInbound, dropping every event flagged
 * as duplicate before it reaches the view model.
 */
package ru.bridelio.flowchat.ui.main

import kotlinx.coroutines.flow.FlowCollector
import ru.bridelio.flowchat.transport.ble.NearbyInboundEvent

internal class NearbyInboundCollector(
    private val viewModel: ChatsViewModel,
) : FlowCollector<NearbyInboundEvent> {

    override suspend fun emit(value: NearbyInboundEvent) {
        if (!value.duplicate) {
            viewModel.onNearbyInbound(value)
        }
    }
}
