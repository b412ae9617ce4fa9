package ru.bridelio.flowchat.transport.ble

import kotlinx.coroutines.delay

/** Sends HELLO on a secondary outbound link after a short delay. */
internal class DelayedHelloOnDescriptorWriteTask(
    private val engine: NearbyBleEngine,
    private val link: NearbyBleEngine.OutboundLink,
) {
    suspend fun run() {
        // Waits 500 ms after the descriptor write before HELLO.
        delay(500L)
        engine.sendHelloOnOutbound(link)
    }
}
