package ru.bridelio.flowchat.transport.ble

/** Nearby chat ids: reserved `nearby:active` or `nearby:<peerEphemeralId>`. */
object NearbyChatIds {
    const val TRANSPORT_NEARBY = "ble_direct"
    const val TRANSPORT_WEBSOCKET = "websocket"
    const val TRANSPORT_BLE_RELAY = "ble_relay"
    const val TRANSPORT_INTERNET_RELAY = "internet_relay"
    const val CHAT_HASH = "nearby:active"
    const val CONTACT_PREFIX = "nearby:"
    /**
     * 60 × 60,000 ms = 3,600,000 ms, one hour.
     */
    const val IDLE_TTL_MS = 60 * 60_000L

    /** Blank ephemeral ids map to `nearby:peer`. */
    fun contactHashFor(peerEphemeralId: String): String =
        "nearby:${peerEphemeralId.ifBlank { "peer" }}"

    /**
     * A non-blank userHash, trimmed, wins; otherwise a blank ephemeral id gives "nearby:peer".
     */
    fun temporaryContactHash(peer: NearbyConversationResolver.PeerIdentity): String =
        peer.userHash.trim().takeIf { it.isNotEmpty() }
            ?: contactHashFor(peer.ephemeralId)

    /**
     * Case-insensitive, so "NEARBY:abc" also counts as nearby.
     */
    fun isNearby(chatHash: String): Boolean =
        chatHash.equals(CHAT_HASH, ignoreCase = true) ||
            chatHash.startsWith(CONTACT_PREFIX, ignoreCase = true)
}
