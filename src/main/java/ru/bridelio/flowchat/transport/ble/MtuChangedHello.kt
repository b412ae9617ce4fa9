/*
 * After 100 ms, sends HELLO only if CCCD is enabled on this link. A repeat is allowed only while
 * some mesh peer is ready. A ready mesh with a non-mirror device gets a direct reply.
 */
package ru.bridelio.flowchat.transport.ble

import android.bluetooth.BluetoothDevice
import android.util.Log
import kotlinx.coroutines.delay

internal suspend fun NearbyBleEngine.mtuChangedHello(device: BluetoothDevice?, mtu: Int) {
    delay(100)
    if (!cccdEnabledThisLink) return
    if (helloSentThisLink && !anyMeshReady()) return
    Log.i("FlowChatNearby", "HELLO after MTU=$mtu + CCCD (server) asCentral=$asCentral")
    if (device != null && anyMeshReady() && !isMirrorOfCentral(device.address.orEmpty())) {
        sendHello(device, reply = true)
    } else {
        sendHello()
    }
}
