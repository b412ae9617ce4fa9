/*
 * Pauses 300 ms and writes the enable-notification value to the given CCCD. After another 400 ms
 * it sends HELLO on the outbound link.
 */
package ru.bridelio.flowchat.transport.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor

import kotlinx.coroutines.delay

/** Enables notifications on a secondary link, then sends HELLO on it. */
internal class ServicesDiscoveredTask(
    private val cccd: BluetoothGattDescriptor,
    private val gatt: BluetoothGatt,
    private val engine: NearbyBleEngine,
    private val link: NearbyBleEngine.OutboundLink,
) {
    suspend fun run() {
        delay(300L)
        cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        // HELLO follows after the pause whether or not this write succeeds.
        gatt.writeDescriptor(cccd)
        delay(400L)
        engine.sendHelloOnOutbound(link)
    }
}
