/*
 * Picks how an outgoing nearby message travels: directly over BLE, through a BLE relay peer,
 * through an internet-gateway peer, or queued for later. The main decide merges known and
 * connected peers, tries routes in a fixed order and returns the first that matches. Each result
 * is a Decision carrying a reason string and, for relays, the next hop's device id. A lighter
 * decide overload matches only on user hashes. mapAcceptedState turns a choice into a
 * NearbyDeliveryState, and isAccepted tests a send result for the Accepted case.
 */
package ru.bridelio.flowchat.transport.ble

import ru.bridelio.flowchat.data.nearby.NearbyDeliveryState
import ru.bridelio.flowchat.transport.TransportSendResult

object NearbyDeliveryManager {

    enum class Choice {
        DirectBle,
        RelayBle,
        InternetRelay,
        QueuePending
    }

    /**
     * In this object only RelayBle and InternetRelay decisions fill relayPeerDeviceId, always with
     * the chosen hop's id.
     */
    data class Decision(
        val choice: Choice,
        val reason: String,
        val relayPeerDeviceId: String? = null
    )

    data class PeerRouteInfo(
        val deviceId: String,
        val authenticated: Boolean,
        val relaySupported: Boolean,
        val internetGateway: Boolean = false,
        /** Identity public key in Base64, when known. */
        val identityKeyB64: String = "",
        val userHash: String = "",
        /** RSSI when known (used as tie-breaker only). */
        val rssi: Int? = null,
        /** Known distance in hops: 1 = direct peer. */
        val hopCount: Int = 1
    )

    /**
     * Checks run in this order: blank destination, attachments, text size, direct peer, topology
     * next hop, mesh relay when the target seems reachable, gateway next hop, best gateway, then
     * any mesh relay, else no_route.
     */
    fun decide(
        destinationDeviceId: String,
        connectedPeer: PeerRouteInfo?,
        textByteLength: Int,
        knownPeers: List<PeerRouteInfo> = emptyList(),
        hasAttachments: Boolean = false,
        destinationKnownNearby: Boolean = false,
        topologyNextHop: String? = null,
        gatewayNextHop: String? = null
    ): Decision {
        val destId = destinationDeviceId.trim()
        if (destId.isEmpty()) return Decision(Choice.QueuePending, "no_destination")

        /**
         * Messages with attachments are always queued; the reason only records whether the
         * destination is an authenticated direct peer.
         */
        if (hasAttachments) {
            if (connectedPeer?.authenticated == true &&
                connectedPeer.deviceId.equals(destId, ignoreCase = true)
            ) {
                return Decision(Choice.QueuePending, "attachments_unsupported_direct")
            }
            val directKnown = knownPeers.any {
                it.authenticated && it.deviceId.equals(destId, ignoreCase = true)
            }
            if (directKnown) {
                return Decision(Choice.QueuePending, "attachments_unsupported_direct")
            }
            return Decision(Choice.QueuePending, "attachments_blocked_relay")
        }

        if (textByteLength <= 0) return Decision(Choice.QueuePending, "empty")
        /**
         * Text must be 1 to 160 bytes: 160 continues, 161 queues as too_large.
         */
        if (textByteLength > 160) return Decision(Choice.QueuePending, "too_large")

        /**
         * Peers are keyed by trimmed, lowercased id, so connectedPeer, added last, replaces a
         * known peer with the same id while keeping its original list position for the firstOrNull
         * scans below.
         */
        val candidates = LinkedHashMap<String, PeerRouteInfo>()
        knownPeers.forEach { peer ->
            val id = peer.deviceId.trim()
            if (id.isNotEmpty()) candidates[id.lowercase()] = peer
        }
        connectedPeer?.let { peer ->
            val id = peer.deviceId.trim()
            if (id.isNotEmpty()) candidates[id.lowercase()] = peer
        }
        val peers = candidates.values.toList()

        /**
         * A matching authenticated peer with hopCount 2 or more is not treated as direct.
         */
        val direct = peers.firstOrNull { peer ->
            peer.authenticated &&
                peer.deviceId.equals(destId, ignoreCase = true) &&
                peer.hopCount <= 1
        }
        if (direct != null) return Decision(Choice.DirectBle, "direct_peer")

        val relayHop = topologyNextHop?.trim().orEmpty()
        /**
         * The topology hop is only used when it is itself an authenticated peer in the merged
         * list.
         */
        if (relayHop.isNotEmpty() && peers.isNotEmpty()) {
            peers.firstOrNull { peer ->
                peer.authenticated &&
                    peer.deviceId.equals(relayHop, ignoreCase = true)
            }?.let {
                return Decision(Choice.RelayBle, "relay_via_topology", relayHop)
            }
        }

        // Relaying through the mesh first is only tried when the destination is believed to be reachable nearby.
        val reachableTarget = destinationKnownNearby ||
            destId.startsWith("FC-", ignoreCase = true) ||
            peers.any {
                it.identityKeyB64.isNotBlank() && it.deviceId.equals(destId, ignoreCase = true)
            }
        /**
         * Gateways rank above non-gateways and rssi breaks ties, with a missing rssi ranking
         * lowest; a gateway at -90 beats a plain relay at -40. The destination itself is never
         * picked as relay.
         */
        val meshRelay = peers
            .filter { it.authenticated && it.relaySupported && !it.deviceId.equals(destId, ignoreCase = true) }
            .maxWithOrNull(compareBy<PeerRouteInfo> { it.internetGateway }.thenBy { it.rssi ?: Int.MIN_VALUE })
        if (meshRelay != null && reachableTarget) {
            return Decision(Choice.RelayBle, "relay_via_mesh", meshRelay.deviceId)
        }

        val gatewayHop = gatewayNextHop?.trim().orEmpty()
        if (gatewayHop.isNotEmpty() && peers.isNotEmpty()) {
            peers.firstOrNull { peer ->
                peer.authenticated &&
                    peer.deviceId.equals(gatewayHop, ignoreCase = true)
            }?.let {
                return Decision(Choice.InternetRelay, "internet_via_topology", gatewayHop)
            }
        }

        /**
         * Negating hopCount makes the nearest gateway win: hop 1 beats hop 3, then the higher
         * rssi.
         */
        val gateway = peers
            .filter { it.authenticated && it.internetGateway && !it.deviceId.equals(destId, ignoreCase = true) }
            .maxWithOrNull(compareBy<PeerRouteInfo> { -it.hopCount }.thenBy { it.rssi ?: Int.MIN_VALUE })
        if (gateway != null) {
            return Decision(Choice.InternetRelay, "internet_via_connected", gateway.deviceId)
        }

        /**
         * Reached only when the target was not judged reachable; the relay is the same one, and
         * the reason shows whether knownPeers was empty.
         */
        if (meshRelay != null && knownPeers.isNotEmpty()) {
            return Decision(Choice.RelayBle, "relay_via_mesh", meshRelay.deviceId)
        }
        if (meshRelay != null) {
            return Decision(Choice.RelayBle, "relay_via_connected", meshRelay.deviceId)
        }

        return Decision(Choice.QueuePending, "no_route")
    }

    fun decide(
        internetReady: Boolean,
        bleReady: Boolean,
        peerUserHash: String,
        connectedPeerUserHash: String,
        textOnly: Boolean,
        textByteLength: Int
    ): Decision {
        // Non-text content and empty text both return "empty".
        if (!textOnly || textByteLength <= 0) return Decision(Choice.QueuePending, "empty")
        if (!bleReady) return Decision(Choice.QueuePending, "no_route")
        // DirectBle needs a non-blank hash equal, ignoring case, to the connected peer's; every
        // other case queues with no_route.
        return if (peerUserHash.isNotBlank() && peerUserHash.equals(connectedPeerUserHash, ignoreCase = true)) {
            Decision(Choice.DirectBle, "direct_peer")
        } else if (internetReady) {
            Decision(Choice.QueuePending, "no_route")
        } else {
            Decision(Choice.QueuePending, "no_route")
        }
    }

    fun mapAcceptedState(choice: Choice): NearbyDeliveryState = when (choice) {
        Choice.DirectBle -> NearbyDeliveryState.SENDING
        Choice.RelayBle, Choice.InternetRelay -> NearbyDeliveryState.RELAY_PENDING
        Choice.QueuePending -> NearbyDeliveryState.PENDING
    }

    fun isAccepted(result: TransportSendResult): Boolean = result is TransportSendResult.Accepted
}
