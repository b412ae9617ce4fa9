/*
 * Decides whether, and with which reply flag, the peripheral answers a notification subscription
 * with HELLO. A failed MTU wait only logs, and a link without CCCD enabled stops here.
 */
package ru.bridelio.flowchat.transport.ble

import android.bluetooth.BluetoothDevice
import android.util.Log
import kotlin.text.takeLast

/**
 * После CCCD на peripheral не шлём HELLO, если peer уже Ready или это зеркало outbound-link.
 */
internal suspend fun NearbyBleEngine.cccdHelloDecision(meshPeer: BluetoothDevice?) {
    if (!awaitUsableMtu()) {
        Log.w("FlowChatNearby", "CCCD HELLO waiting for MTU (peer must requestMtu)")
    }
    val cccd = cccdEnabledThisLink
    if (!cccd) return

    val addr = meshPeer?.address.orEmpty()
    if (addr.isNotBlank()) {
        meshPeerByAddress(addr)?.takeIf { it.ready }?.let {
            Log.d("FlowChatNearby", "CCCD HELLO skip — peer already Ready ${addr.takeLast(5)}")
            return
        }
    }
    if (meshPeer != null && isMirrorOfCentral(meshPeer.address.orEmpty())) {
        Log.d("FlowChatNearby", "CCCD HELLO skip — mirror of outbound ${addr.takeLast(5)}")
        return
    }
    when {
        // A non-null peer gets reply=true when any mesh peer is ready or this side is central. A
        // null peer gets reply=false.
        meshPeer != null && (anyMeshReady() || asCentral) ->
            sendHello(meshPeer, reply = true)
        else -> sendHello(meshPeer, reply = meshPeer != null && anyMeshReady())
    }
}
