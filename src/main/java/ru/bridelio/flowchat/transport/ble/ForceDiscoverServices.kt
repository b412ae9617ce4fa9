package ru.bridelio.flowchat.transport.ble

import android.bluetooth.BluetoothGatt
import android.util.Log
import kotlinx.coroutines.delay

/** Если после MTU remote GATT не отвечает — принудительно discoverServices. */
internal suspend fun NearbyBleEngine.forceDiscoverServices(gatt: BluetoothGatt?) {
    delay(1_200)
    // A non-null client RX characteristic means discovery already finished, so no forced call is
    // made.
    if (clientRxCharacteristic != null) return
    Log.w("FlowChatNearby", "primary MTU slow — force discoverServices")
    runCatching { gatt?.discoverServices() }
}
