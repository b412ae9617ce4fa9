/*
 * Carries one scanned nearby device's address, ephemeral id, signal strength and name.
 */
package ru.bridelio.flowchat.transport.ble

data class NearbyPeerUi(
    val address: String,
    val ephemeralId: String,
    val rssi: Int,
    val displayName: String = ""
)
