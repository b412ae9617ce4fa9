package ru.bridelio.flowchat.transport.ble

import ru.bridelio.flowchat.data.ChatListItemUi

/** Never produces a separate Nearby chat list item. */
fun NearbyUiState.toChatListItemOrNull(existingChats: List<ChatListItemUi> = emptyList()): ChatListItemUi? = null

/** Enriches a contact list row with live BLE presence (online flag, Nearby status with hop count, display name). */
fun ChatListItemUi.withNearbyPresence(nearby: NearbyUiState): ChatListItemUi {
    // Groups, self chat, deleted and blocked accounts never get presence and are returned
    // unchanged.
    if (isGroup || isSelfChat || isDeletedAccount || isBlockedAccount) return this
    val hash = contactHash.trim()
    if (hash.isEmpty()) return this

    val onlineEntry = nearby.topology.onlineUsers.find { it.userHash.equals(hash, ignoreCase = true) }
    // Directly connected peer counts while handshaking or ready
    val ready = nearby.connectedPeerUserHash?.equals(hash, ignoreCase = true) == true &&
        (nearby.phase == NearbyConnectionPhase.Ready || nearby.phase == NearbyConnectionPhase.Handshake)
    val mesh = nearby.meshPeers.find { p ->
        (p.ready && nearby.connectedPeerUserHash.equals(hash, ignoreCase = true)) ||
            nearby.topology.onlineUsers.any { it.nodeId.equals(p.deviceId, ignoreCase = true) && it.userHash.equals(hash, ignoreCase = true) }
    }
    // With no topology entry, direct peer or mesh match, the row stays as it was.
    if (onlineEntry == null && !ready && mesh == null) return this

    // The topology hop count wins. A direct or mesh match without one counts as 1 hop.
    val hops = onlineEntry?.hopCount ?: if (ready || mesh != null) 1 else return this
    val label = when {
        // 0 or fewer hops reads "Local", and 3 hops reads "Nearby · 3 hops".
        hops <= 0 -> "Local"
        hops == 1 -> "Nearby"
        else -> "Nearby · $hops hops"
    }
    // Prefers the topology username, then the connected peer's, both without a leading "@".
    val relayName = onlineEntry?.username?.removePrefix("@")?.trim().orEmpty().ifBlank {
        nearby.connectedPeerUsername?.removePrefix("@")?.trim().orEmpty()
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
 * Recognises the labels set by withNearbyPresence, case-insensitively.
 */
fun ChatListItemUi.isNearbyActive(): Boolean =
    !isGroup && !isSelfChat && !isDeletedAccount && !isBlockedAccount &&
        isOnline && (contactLastSeen?.startsWith("Nearby", ignoreCase = true) == true ||
            contactLastSeen.equals("Local", ignoreCase = true))
