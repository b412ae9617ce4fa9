package ru.bridelio.flowchat.transport.ble

/** Одна запись в таблице маршрутов (Nearby Mesh). */
data class NearbyRouteEntry(
    val destNodeId: String,
    val nextHopNodeId: String,
    val hopCount: Int,
    val viaInternetGateway: Boolean = false,
    val quality: Int = 0,
    val userHash: String = "",
    val displayName: String = "",
    val lastSeenMs: Long = System.currentTimeMillis(),
)
