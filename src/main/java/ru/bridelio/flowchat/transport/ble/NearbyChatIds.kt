/*
 * Builds and recognises Nearby chat and contact hashes, and overlays live BLE presence onto
 * contact list rows. withNearbyPresence writes a "Local" or "Nearby" status into contactLastSeen,
 * and isNearbyActive reads that same label back, so the two must keep the same wording.
 */
package ru.bridelio.flowchat.transport.ble

import ru.bridelio.flowchat.data.ChatListItemUi

/** Nearby chat ids: reserved `nearby:active` or `nearby:<peerEphemeralId>`. */
object NearbyChatIds {
    const val TRANSPORT_NEARBY = "ble_direct"
    const val TRANSPORT_WEBSOCKET = "websocket"
    const val TRANSPORT_BLE_RELAY = "ble_relay"
    const val TRANSPORT_INTERNET_RELAY = "internet_relay"
    const val CHAT_HASH = "nearby:active"
    const val CONTACT_PREFIX = "nearby:"
    /**
     * One hour: 60 minutes of 60,000 ms each.
     */
    const val IDLE_TTL_MS = 60 * 60_000L

    /** Blank ephemeral ids map to `nearby:peer`. */
    fun contactHashFor(peerEphemeralId: String): String =
        "nearby:${peerEphemeralId.ifBlank { "peer" }}"

    /**
     * Prefers the peer's trimmed userHash. Only when that is blank does it fall back to the
     * ephemeral form, so ephemeralId "abc" gives "nearby:abc".
     */
    fun temporaryContactHash(peer: NearbyConversationResolver.PeerIdentity): String =
        peer.userHash.trim().takeIf { it.isNotEmpty() }
            ?: contactHashFor(peer.ephemeralId)

    /**
     * Case-insensitive, so "NEARBY:x" also counts as Nearby.
     */
    fun isNearby(chatHash: String): Boolean =
        chatHash.equals(CHAT_HASH, ignoreCase = true) ||
            chatHash.startsWith(CONTACT_PREFIX, ignoreCase = true)
}

/** Never produces a separate Nearby chat list item. */
fun NearbyUiState.toChatListItemOrNull(existingChats: List<ChatListItemUi> = emptyList()): ChatListItemUi? = null

/** Enriches a contact list row with live BLE presence (online flag, Nearby status with hop count, display name). */
fun ChatListItemUi.withNearbyPresence(nearby: NearbyUiState): ChatListItemUi {
    // Groups, self chats, and deleted or blocked accounts are returned unchanged. So are rows with
    // a blank contactHash.
    if (isGroup || isSelfChat || isDeletedAccount || isBlockedAccount) return this
    val hash = contactHash.trim()
    if (hash.isEmpty()) return this

    val onlineEntry = nearby.topology.onlineUsers.find { it.userHash.equals(hash, ignoreCase = true) }
    // Directly connected peer counts while handshaking or ready
    val ready = nearby.connectedPeerUserHash?.equals(hash, ignoreCase = true) == true &&
        (nearby.phase == NearbyConnectionPhase.Ready || nearby.phase == NearbyConnectionPhase.Handshake)
    // A mesh peer matches when it is ready and the direct peer is this user. It also matches when
    // the topology maps its deviceId, used as nodeId, to this user's hash.
    val mesh = nearby.meshPeers.find { p ->
        (p.ready && nearby.connectedPeerUserHash.equals(hash, ignoreCase = true)) ||
            nearby.topology.onlineUsers.any { it.nodeId.equals(p.deviceId, ignoreCase = true) && it.userHash.equals(hash, ignoreCase = true) }
    }
    if (onlineEntry == null && !ready && mesh == null) return this

    // Topology hopCount wins. A ready link or mesh match with no topology entry gives 1, shown as
    // "Nearby". A hopCount of 3 gives "Nearby · 3 hops", and 0 or less gives "Local".
    val hops = onlineEntry?.hopCount ?: if (ready || mesh != null) 1 else return this
    val label = when {
        hops <= 0 -> "Local"
        hops == 1 -> "Nearby"
        else -> "Nearby · $hops hops"
    }
    // Takes the topology username without a leading @. If that is blank, it uses the direct peer's
    // username, but only when that peer is this contact. If both are blank, the row keeps its own
    // name.
    val relayName = onlineEntry?.username?.removePrefix("@")?.trim().orEmpty().ifBlank {
        nearby.connectedPeerUsername
            ?.takeIf { nearby.connectedPeerUserHash?.equals(hash, ignoreCase = true) == true }
            ?.removePrefix("@")?.trim().orEmpty()
    }
    val safeName = relayName.ifBlank {
        if (!NearbyPeerProfile.looksLikeDeviceId(name)) name else name
    }
    return copy(
        name = safeName,
        isOnline = true,
        contactLastSeen = label,
    )
}

/**
 * True only for an online one-to-one row whose status starts with "Nearby" or equals "Local", as
 * set by withNearbyPresence.
 */
fun ChatListItemUi.isNearbyActive(): Boolean =
    !isGroup && !isSelfChat && !isDeletedAccount && !isBlockedAccount &&
        isOnline && (contactLastSeen?.startsWith("Nearby", ignoreCase = true) == true ||
            contactLastSeen.equals("Local", ignoreCase = true))
