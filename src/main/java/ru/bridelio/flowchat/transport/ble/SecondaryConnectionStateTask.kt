package ru.bridelio.flowchat.transport.ble

import android.bluetooth.BluetoothGatt

import kotlinx.coroutines.delay

import kotlin.text.takeLast

/** Forces service discovery on a secondary link when MTU negotiation is slow. */
internal class SecondaryConnectionStateTask(
    private val callback: SecondaryGattCallback,
    private val engine: NearbyBleEngine,
    private val address: String,
    private val gatt: BluetoothGatt,
) {
    suspend fun run() {
        // Gives MTU negotiation 1.2 s before discovery is forced.
        delay(1200L)
        val link = callback.link() ?: return
        if (!link.servicesDiscovered) {
            // A link below 180 takes the engine MTU, floored at the BLE default of 23;
            // negotiatedMtu 0 gives 23.
            if (link.mtu < NearbyBleEngine.MIN_USABLE_MTU) link.mtu = engine.negotiatedMtu.coerceAtLeast(23)
            android.util.Log.w("FlowChatNearby", "secondary MTU slow — force discover ${address.takeLast(5)}")
            // Discovery starts here whatever the MTU, as after a failed MTU request: discoverWhenReady
            // would wait for 180 again.
            link.servicesDiscovered = true
            runCatching { gatt.discoverServices() }
        }
    }
}
