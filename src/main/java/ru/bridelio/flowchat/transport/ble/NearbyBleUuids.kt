/*
 * Fixed UUIDs for the Nearby GATT service and its write and notify characteristics, plus the
 * standard descriptor that turns notifications on.
 */
package ru.bridelio.flowchat.transport.ble

import java.util.UUID

/** GATT UUIDs of the Nearby BLE service. */
object NearbyBleUuids {
    val SERVICE: UUID = UUID.fromString("6e400001-f7a1-4fc2-a1c0-f10c484c4841")
    val RX_WRITE: UUID = UUID.fromString("6e400002-f7a1-4fc2-a1c0-f10c484c4841")
    val TX_NOTIFY: UUID = UUID.fromString("6e400003-f7a1-4fc2-a1c0-f10c484c4841")
    val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
}
