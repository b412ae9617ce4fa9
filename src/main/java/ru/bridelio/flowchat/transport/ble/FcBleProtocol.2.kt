package ru.bridelio.flowchat.transport.ble

import android.util.Log

fun FcBleProtocol.Packet.shouldDrop(): Boolean {
    if (ttl <= 0) {
        runCatching { Log.d("FlowChatNearby", "TTL expired") }
        return true
    }
    // Relaying raises hopCount and lowers ttl, so ttl 4 at hop 0 drops after two relays.
    if (hopCount >= ttl) {
        runCatching { Log.d("FlowChatNearby", "TTL expired") }
        return true
    }
    return false
}

fun FcBleProtocol.Packet.relayCopy(): FcBleProtocol.Packet =
    copy(
        hopCount = hopCount + 1,
        ttl = (ttl - 1).coerceAtLeast(0),
    )
