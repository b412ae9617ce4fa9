/*
 * Holds one read-only view of nearby mesh state: local node, neighbors, routes, gateways, online
 * users and edges.
 */
package ru.bridelio.flowchat.transport.ble

/**
 * With no arguments it gives a disabled snapshot with blank identifiers and empty lists.
 */
data class NearbyTopologySnapshot(
    val enabled: Boolean = false,
    val localNodeId: String = "",
    val localUserHash: String = "",
    val localInternet: Boolean = false,
    val neighbors: List<NearbyNeighborInfo> = emptyList(),
    val routes: List<NearbyRouteEntry> = emptyList(),
    val internetGateways: List<String> = emptyList(),
    val onlineUsers: List<NearbyPresenceEntry> = emptyList(),
    val edges: List<Pair<String, String>> = emptyList()
)
