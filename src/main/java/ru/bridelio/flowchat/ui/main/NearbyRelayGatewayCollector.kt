/*
 * Stores each emitted gateway-enabled flag on the view model, then sets BLE internet advertising
 * from the socket client's readiness rather than from the emitted value.
 */
package ru.bridelio.flowchat.ui.main

import kotlinx.coroutines.flow.FlowCollector
import ru.bridelio.flowchat.transport.ble.BleExperimentalController

internal class NearbyRelayGatewayCollector(
    private val viewModel: ChatsViewModel,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        viewModel.nearbyRelayGatewayEnabled = value
        BleExperimentalController.get(viewModel.appContext).setInternetAdvertised(viewModel.wsClient.isReady)
    }
}
