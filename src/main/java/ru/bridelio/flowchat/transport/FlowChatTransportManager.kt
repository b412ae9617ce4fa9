/*
 * Picks a delivery route for one outgoing message from a snapshot of connectivity flags. decide
 * runs an ordered series of checks and returns the first match as a kind plus a short reason tag.
 * wireLabel maps each kind to a lowercase string. The object holds no state, so the calls can be
 * made in any order.
 */
package ru.bridelio.flowchat.transport

/**
 * Единая точка решения маршрута сообщения: WebSocket, BLE, relay или pending.
 */
object FlowChatTransportManager {
    data class RouteInput(
        val wsReady: Boolean,
        val peerNearbyDirect: Boolean,
        val peerServerOnline: Boolean,
        val hasAttachments: Boolean,
        val bleRelayAvailable: Boolean,
        val internetRelayAvailable: Boolean,
        /** Partner is our active internet gateway while we have no WS — prefer relay, not nearby BLE. */
        val peerOffersInternetGateway: Boolean = false,
        val isPrivateDm: Boolean,
    )

    data class Decision(
        val kind: FlowChatTransportKind,
        val reason: String,
    ) {
        /**
         * Both relay kinds count; decide never returns a relay kind when hasAttachments is set, so
         * blocksPhotos simply mirrors this.
         */
        val isRelay: Boolean
            get() = kind == FlowChatTransportKind.BLE_RELAY || kind == FlowChatTransportKind.INTERNET_RELAY

        val blocksPhotos: Boolean
            get() = isRelay
    }

    fun decide(input: RouteInput): Decision {
        // Groups and channels only ever use WebSocket; without it they stay PENDING whatever the
        // BLE or relay flags say.
        if (!input.isPrivateDm) {
            return if (input.wsReady) {
                Decision(FlowChatTransportKind.WEBSOCKET, "group_or_channel")
            } else {
                Decision(FlowChatTransportKind.PENDING, "no_ws_non_dm")
            }
        }

        // Example: a nearby peer, wsReady false, peerOffersInternetGateway true and no attachments
        // gives INTERNET_RELAY rather than BLE_DIRECT.
        if (input.peerNearbyDirect) {
            if (input.hasAttachments) {
                if (input.wsReady) {
                    return Decision(FlowChatTransportKind.WEBSOCKET, "nearby_attachments_via_ws")
                }
                // Both outcomes here are UNSUPPORTED_TRANSPORT; the gateway flag changes only the
                // reason tag.
                if (input.peerOffersInternetGateway) {
                    return Decision(FlowChatTransportKind.UNSUPPORTED_TRANSPORT, "internet_relay_photos_blocked")
                }
                return Decision(FlowChatTransportKind.UNSUPPORTED_TRANSPORT, "ble_direct_attachments_unsupported")
            }
            if (!input.wsReady && input.peerOffersInternetGateway) {
                return Decision(FlowChatTransportKind.INTERNET_RELAY, "no_internet_via_gateway_peer")
            }
            return Decision(FlowChatTransportKind.BLE_DIRECT, "nearby_direct")
        }

        // An offline peer's text message takes a relay even when WS is ready, with the internet
        // relay tried before BLE. Example: wsReady true, peerServerOnline false and
        // internetRelayAvailable true gives INTERNET_RELAY.
        if (!input.peerServerOnline && !input.hasAttachments) {
            if (input.internetRelayAvailable) {
                return Decision(FlowChatTransportKind.INTERNET_RELAY, "offline_peer_via_gateway")
            }
            if (input.bleRelayAvailable) {
                return Decision(FlowChatTransportKind.BLE_RELAY, "offline_peer_via_mesh")
            }
        }

        // Reached when the peer is online, the message has attachments, or no relay is available.
        if (input.wsReady) {
            return Decision(FlowChatTransportKind.WEBSOCKET, "internet")
        }

        // WS is down from here on, so any message with attachments on a relay becomes
        // UNSUPPORTED_TRANSPORT.
        if (input.internetRelayAvailable) {
            if (input.hasAttachments) {
                return Decision(FlowChatTransportKind.UNSUPPORTED_TRANSPORT, "internet_relay_photos_blocked")
            }
            return Decision(FlowChatTransportKind.INTERNET_RELAY, "gateway_peer")
        }

        if (input.bleRelayAvailable) {
            if (input.hasAttachments) {
                return Decision(FlowChatTransportKind.UNSUPPORTED_TRANSPORT, "ble_relay_photos_blocked")
            }
            return Decision(FlowChatTransportKind.BLE_RELAY, "peer_relay")
        }

        // With no route at all, attachments are marked unsupported while plain text is left
        // PENDING.
        if (input.hasAttachments) {
            return Decision(FlowChatTransportKind.UNSUPPORTED_TRANSPORT, "offline_attachments_no_route")
        }

        return Decision(FlowChatTransportKind.PENDING, "no_route")
    }

    /**
     * The when has no else branch, so adding a kind to the enum forces a new label here.
     */
    fun wireLabel(kind: FlowChatTransportKind): String = when (kind) {
        FlowChatTransportKind.WEBSOCKET -> "websocket"
        FlowChatTransportKind.BLE_DIRECT -> "ble_direct"
        FlowChatTransportKind.BLE_RELAY -> "ble_relay"
        FlowChatTransportKind.INTERNET_RELAY -> "internet_relay"
        FlowChatTransportKind.PENDING -> "pending"
        FlowChatTransportKind.UNSUPPORTED_TRANSPORT -> "unsupported"
    }
}
