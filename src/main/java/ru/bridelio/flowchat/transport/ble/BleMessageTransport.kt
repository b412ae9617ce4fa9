/*
 * Adapts the BLE controller to the MessageTransport interface under id "ble_nearby". Packets are
 * sent only while nearby is switched on and the link is in the Ready phase.
 */
package ru.bridelio.flowchat.transport.ble

import ru.bridelio.flowchat.transport.MessageTransport
import ru.bridelio.flowchat.transport.TransportPacket
import ru.bridelio.flowchat.transport.TransportSendResult

/**
 * BLE nearby как [MessageTransport] — доступен только при включённом и готовом соединении.
 */
class BleMessageTransport(
    private val controller: BleExperimentalController,
) : MessageTransport {
    override val id: String = "ble_nearby"

    override fun isAvailable(): Boolean =
        controller.enabled && controller.isReady

    override suspend fun send(packet: TransportPacket): TransportSendResult {
        // While unavailable, send returns a temporary "ble_off" failure without calling the
        // engine.
        if (!isAvailable()) return TransportSendResult.TemporaryFailure("ble_off")
        return controller.sendFlowChatPacket(packet)
    }
}
