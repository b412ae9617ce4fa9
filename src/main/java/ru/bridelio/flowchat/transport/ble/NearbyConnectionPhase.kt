/*
 * Names the phases a nearby BLE connection can be in, including failure.
 */
package ru.bridelio.flowchat.transport.ble

enum class NearbyConnectionPhase {
    Off,
    Scanning,
    DevicesFound,
    Connecting,
    Handshake,
    Ready,
    Disconnected,
    Error,
}
