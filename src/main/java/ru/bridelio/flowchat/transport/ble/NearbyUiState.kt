/*
 * Holds, as one immutable value, what a screen shows about a nearby Bluetooth LE chat: the
 * connection phase, the local identity, discovered and mesh peers, the connected peer's details,
 * the messages, counters for sent, received, acknowledged and relayed packets, and a topology
 * snapshot. Every property has a default, so a no-argument instance describes the switched-off
 * state.
 */
package ru.bridelio.flowchat.transport.ble

/**
 * As a data class, a new state comes from copy(), changing only the named fields; connected-peer
 * fields default to null, counters to zero and maxLinks to 5.
 */
data class NearbyUiState(
    val enabled: Boolean = false,
    val phase: NearbyConnectionPhase = NearbyConnectionPhase.Off,
    val statusMessage: String = "OFF",
    val localEphemeralId: String = "",
    val localDisplayName: String = "",
    val localUsername: String = "",
    val localUserHash: String = "",
    val peers: List<NearbyPeerUi> = emptyList(),
    val connectedPeerId: String? = null,
    val connectedPeerName: String? = null,
    val connectedPeerUsername: String? = null,
    val connectedPeerUserHash: String? = null,
    val connectedPeerIdentityKeyB64: String? = null,
    val connectedPeerCapabilities: Set<String> = emptySet(),
    val connectedPeerProtocol: String = "",
    val connectedAddress: String? = null,
    val messages: List<NearbyChatLine> = emptyList(),
    val securityNote: String = "Session crypto: X25519 + AES-256-GCM (E2E primitives)",
    val sessionEncrypted: Boolean = false,
    val error: String? = null,
    val bluetoothOn: Boolean = false,
    val bleSupported: Boolean = false,
    val permissionsOk: Boolean = false,
    val handshakeOk: Boolean = false,
    val messagesSent: Int = 0,
    val messagesReceived: Int = 0,
    val acksReceived: Int = 0,
    val relayPacketsPending: Int = 0,
    val relayForwarded: Int = 0,
    val lastRssi: Int? = null,
    val listVisible: Boolean = false,
    val lastActivityMs: Long = 0L,
    val unreadCount: Int = 0,
    val invitePending: Boolean = false,
    val chatOpen: Boolean = false,
    val relayAdvertised: Boolean = false,
    val protocolName: String = "FC-BLE/1",
    val meshPeers: List<NearbyMeshPeerUi> = emptyList(),
    val liveLinks: Int = 0,
    val maxLinks: Int = 5,
    val topology: NearbyTopologySnapshot = NearbyTopologySnapshot(),
)
