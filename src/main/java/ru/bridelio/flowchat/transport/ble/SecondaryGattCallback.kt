/*
 * Handles GATT events for an extra outbound BLE link to one address, whose state is the
 * OutboundLink kept in engine.extraOutbound. On connect it resets that link, requests a 517-byte
 * MTU and starts a watcher task. Service discovery then follows once the MTU is usable or
 * negotiation fails, after which notifications are enabled through the CCCD and a HELLO is sent.
 * Writes are serialised through writeQueue under writeLock, and every notification goes to
 * engine.handleIncomingBytes along with the address. A disconnect, or a failed discovery, removes
 * the link and restarts mesh discovery.
 */
package ru.bridelio.flowchat.transport.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.util.Log
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@SuppressLint("MissingPermission")
class SecondaryGattCallback(
    private val engine: NearbyBleEngine,
    private val address: String
) : BluetoothGattCallback() {
    /**
     * Looked up afresh on each callback, so it is null once the engine has removed the link, and
     * most callbacks then return early.
     */
    internal fun link() = engine.extraOutbound[address]

    /** Starts service discovery once, and only after the MTU has reached 180. */
    internal fun discoverWhenReady(gatt: BluetoothGatt?, outbound: NearbyBleEngine.OutboundLink) {
        // The flag stops a second MTU callback from discovering twice. Below MIN_USABLE_MTU,
        // discovery is left to a later trigger.
        if (outbound.servicesDiscovered) return
        if (outbound.mtu < NearbyBleEngine.MIN_USABLE_MTU) return
        // Set before the call, so a repeated callback arriving meanwhile already sees it.
        outbound.servicesDiscovered = true
        Log.i("FlowChatNearby", "secondary discoverServices ${address.takeLast(5)} mtu=${outbound.mtu}")
        runCatching { gatt?.discoverServices() }
    }

    /** Watches MTU negotiation on the new link and forces discovery when it is slow. */
    private suspend fun onSecondaryConnected(engine: NearbyBleEngine, address: String, gatt: BluetoothGatt?) {
        SecondaryConnectionStateTask(this, engine, address, gatt ?: return).run()
    }

    /** Retries a refused CCCD write after a pause, then sends HELLO on the link. */
    private suspend fun retryCccdWrite(
        cccd: BluetoothGattDescriptor,
        gatt: BluetoothGatt,
        engine: NearbyBleEngine,
        outbound: NearbyBleEngine.OutboundLink,
    ) = ServicesDiscoveredTask(cccd, gatt, engine, outbound).run()

    private suspend fun sendHelloAfterCccd(engine: NearbyBleEngine, outbound: NearbyBleEngine.OutboundLink) =
        SendHelloOnDescriptorWriteTask(engine, outbound).run()

    private suspend fun sendHelloFallback(engine: NearbyBleEngine, outbound: NearbyBleEngine.OutboundLink) =
        DelayedHelloOnDescriptorWriteTask(engine, outbound).run()

    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        val outbound = link()
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                Log.i("FlowChatNearby", "secondary GATT connected ${address.takeLast(5)} status=$status")
                outbound?.apply {
                    // 23 is the default ATT MTU every connection starts at. Clearing the flags
                    // lets a reconnect run discovery and HELLO again.
                    mtu = 23
                    helloSent = false
                    servicesDiscovered = false
                }
                // 517 is the largest MTU a client may request. The outcome arrives in
                // onMtuChanged.
                runCatching { gatt?.requestMtu(517) }
                engine.scope.launch { onSecondaryConnected(engine, address, gatt) }
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                Log.i("FlowChatNearby", "secondary GATT disconnected ${address.takeLast(5)} status=$status")
                engine.removeExtraOutbound(address)
                engine.removeMeshPeerByAddress(address)
                engine.ensureMeshDiscovery()
            }
        }
    }

    override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
        val outbound = link() ?: return
        // Only a value above the default 23 counts as negotiated. For example, 247 is stored and
        // discovery then runs if it meets MIN_USABLE_MTU.
        if (status == BluetoothGatt.GATT_SUCCESS && mtu > 23) {
            outbound.mtu = mtu
            Log.i("FlowChatNearby", "secondary MTU=$mtu ${address.takeLast(5)}")
            discoverWhenReady(gatt, outbound)
        } else {
            Log.w("FlowChatNearby", "secondary MTU failed status=$status mtu=$mtu ${address.takeLast(5)}")
            // When negotiation fails, discovery still runs once at the current MTU, so a peer that
            // refuses the MTU exchange stays usable.
            if (!outbound.servicesDiscovered) {
                outbound.mtu = outbound.mtu.coerceAtLeast(23)
                outbound.servicesDiscovered = true
                runCatching { gatt?.discoverServices() }
            }
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        val outbound = link()
        // Any of these cases leaves the link unusable, so it is dropped and the engine looks for
        // peers again.
        if (status != BluetoothGatt.GATT_SUCCESS || gatt == null || outbound == null) {
            Log.e("FlowChatNearby", "secondary discovery failed status=$status ${address.takeLast(5)}")
            engine.removeExtraOutbound(address)
            engine.ensureMeshDiscovery()
            return
        }
        val service = gatt.getService(NearbyBleUuids.SERVICE)
        if (service == null) {
            Log.e("FlowChatNearby", "secondary Nearby service missing ${address.takeLast(5)}")
            engine.removeExtraOutbound(address)
            engine.ensureMeshDiscovery()
            return
        }
        outbound.rx = service.getCharacteristic(NearbyBleUuids.RX_WRITE)
        outbound.tx = service.getCharacteristic(NearbyBleUuids.TX_NOTIFY)
        // With no TX characteristic, neither notifications nor HELLO are started here; only a
        // warning is logged.
        outbound.tx?.let { tx ->
            gatt.setCharacteristicNotification(tx, true)
            val cccd = tx.getDescriptor(NearbyBleUuids.CCCD)
            if (cccd != null) {
                cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                val writeOk = gatt.writeDescriptor(cccd)
                Log.i("FlowChatNearby", "secondary CCCD write ok=$writeOk ${address.takeLast(5)}")
                // A false result means the write was never queued, so onDescriptorWrite will not
                // fire. The retry task then takes over sending HELLO.
                if (!writeOk) {
                    engine.scope.launch { retryCccdWrite(cccd, gatt, engine, outbound) }
                }
            } else {
                Log.i("FlowChatNearby", "secondary CCCD missing — HELLO fallback ${address.takeLast(5)}")
                // Without a CCCD the peer cannot be subscribed, but HELLO is still sent after a
                // 400 ms pause.
                engine.scope.launch {
                    delay(400L)
                    engine.sendHelloOnOutbound(outbound)
                }
            }
        } ?: Log.w("FlowChatNearby", "secondary TX missing ${address.takeLast(5)}")
        Log.i("FlowChatNearby", "secondary services OK ${address.takeLast(5)}")
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
        // Only the CCCD write drives HELLO; other descriptors are ignored.
        if (descriptor?.uuid != NearbyBleUuids.CCCD) return
        val outbound = link() ?: return
        // Both outcomes lead to HELLO; a failed write takes the delayed fallback path.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.i("FlowChatNearby", "secondary CCCD OK — HELLO ${address.takeLast(5)}")
            engine.scope.launch { sendHelloAfterCccd(engine, outbound) }
        } else {
            Log.w("FlowChatNearby", "secondary CCCD failed status=$status — HELLO fallback ${address.takeLast(5)}")
            engine.scope.launch { sendHelloFallback(engine, outbound) }
        }
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
        val outbound = link() ?: return
        synchronized(outbound.writeLock) {
            // The head of writeQueue is the write that just finished. It is removed whether it
            // succeeded or not, so a failed chunk is not resent.
            if (outbound.writeQueue.isNotEmpty()) outbound.writeQueue.removeFirst()
            outbound.writeInFlight = false
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w("FlowChatNearby", "secondary write failed status=$status ${address.takeLast(5)}")
            }
            if (outbound.writeQueue.isNotEmpty()) {
                // Called while still holding writeLock, and only from this completion callback,
                // which keeps at most one write in flight.
                engine.pumpSecondaryWriteLocked(outbound)
            }
        }
    }

    /**
     * Older-platform form that reads the value from the characteristic; newer platforms call the
     * overload below with the bytes.
     */
    @Deprecated("Deprecated in Java")
    override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
        val data = characteristic?.value ?: return
        @Suppress("DEPRECATION")
        engine.handleIncomingBytes(data, false, address)
    }

    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
        engine.handleIncomingBytes(value, false, address)
    }
}
