package ru.bridelio.flowchat.transport.ble

/** Sends HELLO on a secondary outbound link after its descriptor write. */
internal class SendHelloOnDescriptorWriteTask(
    private val engine: NearbyBleEngine,
    private val link: NearbyBleEngine.OutboundLink,
) {
    suspend fun run() {
        // Sends at once, unlike DelayedHelloOnDescriptorWriteTask, which waits 500 ms.
        engine.sendHelloOnOutbound(link)
    }
}
