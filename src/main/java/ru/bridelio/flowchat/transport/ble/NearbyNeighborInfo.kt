package ru.bridelio.flowchat.transport.ble

/**
 * Расширенные метаданные BLE-соседа.
 */
data class NearbyNeighborInfo(
    val nodeId: String,
    val address: String = "",
    val userHash: String = "",
    val displayName: String = "",
    val rssi: Int? = null,
    val internetAvailable: Boolean = false,
    val linkReady: Boolean = false,
    val lastSeenMs: Long = System.currentTimeMillis()
)
