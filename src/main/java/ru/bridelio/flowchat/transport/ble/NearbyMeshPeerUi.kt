package ru.bridelio.flowchat.transport.ble

/**
 * BLE-соседи для UI.
 */
data class NearbyMeshPeerUi(
    val deviceId: String,
    val name: String = "",
    val username: String = "",
    val userHash: String = "",
    val address: String = "",
    val ready: Boolean = false,
    val hasInternet: Boolean = false,
    val rssi: Int? = null
)
