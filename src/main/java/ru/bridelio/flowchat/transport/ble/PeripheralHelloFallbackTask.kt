package ru.bridelio.flowchat.transport.ble

import kotlinx.coroutines.delay

/** Peripheral-side HELLO fallback, sent once notifications are enabled and the MTU is usable. */
internal class PeripheralHelloFallbackTask(
    private val delayMs: Long,
    private val engine: NearbyBleEngine,
) {
    suspend fun run() {
        delay(delayMs)
        // An already established link only suppresses the fallback when not acting as central.
        if (engine.anyMeshReady() && !engine.asCentral) return
        if (engine.sessionCrypto.isReady() && !engine.asCentral) return
        if (engine._state.value.handshakeOk && !engine.asCentral) return
        // Unlike the checks above, this one applies in either role, so a HELLO already sent on
        // this link always ends the fallback.
        if (engine.helloSentThisLink) return
        // Without notifications enabled the central cannot receive HELLO, so the task gives up
        // instead of waiting.
        if (!engine.cccdEnabledThisLink) {
            android.util.Log.w(
                "FlowChatNearby",
                "peripheral HELLO deferred — no CCCD yet (central must enable notify)",
            )
            return
        }
        if (!engine.awaitUsableMtu()) {
            android.util.Log.w(
                "FlowChatNearby",
                "peripheral HELLO deferred — no MTU yet (need peer requestMtu)",
            )
            return
        }
        android.util.Log.i(
            "FlowChatNearby",
            "HELLO fallback — peripheral initiating mtu=${engine.negotiatedMtu} asCentral=${engine.asCentral}",
        )
        engine.sendHello()
    }
}
