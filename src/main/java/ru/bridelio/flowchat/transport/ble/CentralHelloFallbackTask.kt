/*
 * Waits delayMs, then sends HELLO from the central side only when no mesh link, session crypto or
 * handshake is ready, no HELLO was sent on this link yet, and a usable MTU can be had.
 */
package ru.bridelio.flowchat.transport.ble

import kotlinx.coroutines.delay

/** Central-side HELLO fallback: after [delayMs], sends HELLO if no handshake has happened yet. */
internal class CentralHelloFallbackTask(
    private val delayMs: Long,
    private val engine: NearbyBleEngine,
) {
    suspend fun run() {
        delay(delayMs)
        if (engine.anyMeshReady() || engine.sessionCrypto.isReady() || engine._state.value.handshakeOk) {
            return
        }
        if (engine.helloSentThisLink) return
        android.util.Log.i("FlowChatNearby", "HELLO fallback — central initiating")
        // A false result abandons this attempt, and nothing here tries again.
        if (!engine.awaitUsableMtu()) {
            android.util.Log.w("FlowChatNearby", "central HELLO deferred — waiting for MTU")
            return
        }
        engine.sendHello()
    }
}
