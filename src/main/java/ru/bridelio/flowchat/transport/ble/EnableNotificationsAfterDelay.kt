/*
 * After 300 ms, writes the enable-notification value to the descriptor, then passes 1_200 to the
 * central HELLO fallback scheduler.
 */
package ru.bridelio.flowchat.transport.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor
import kotlinx.coroutines.delay

internal suspend fun NearbyBleEngine.enableNotificationsAfterDelay(
    cccd: BluetoothGattDescriptor,
    gatt: BluetoothGatt,
) {
    delay(300)
    @Suppress("DEPRECATION")
    cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
    @Suppress("DEPRECATION")
    gatt.writeDescriptor(cccd)
    scheduleCentralHelloFallback(1_200)
}
