/*
 * Waits delayMs and removes its own watchdog entry. If the peer at addr is still an active server
 * peer, it cancels that connection, forgets the peer and restarts mesh discovery.
 */
package ru.bridelio.flowchat.transport.ble

import kotlinx.coroutines.delay

import kotlin.text.takeLast

/** Drops an inbound peer that has not enabled the CCCD within [delayMs]. */
internal class InboundCccdWatchdogTask(
    private val delayMs: Long,
    private val engine: NearbyBleEngine,
    private val addr: String,
) {
    suspend fun run() {
        delay(delayMs)
        engine.inboundCccdWatchdogs.remove(addr)
        val device = engine.activeServerPeerDevices[addr] ?: return
        android.util.Log.w(
            "FlowChatNearby",
            "inbound ${addr.takeLast(5)} — no CCCD in ${delayMs}ms, cancelConnection",
        )
        // runCatching keeps a failing cancel from skipping the cleanup below.
        runCatching { engine.gattServer?.cancelConnection(device) }
        engine.activeServerPeerDevices.remove(addr)
        engine.ensureMeshDiscovery()
    }
}
