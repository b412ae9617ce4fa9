/*
 * Runs NearbyBleEngine against Robolectric's Bluetooth shadows with a hand-driven fake peer. Setup
 * grants permissions, enables the adapter, dials an address and swaps the shadow's GATT callback
 * so that each engine write lands in `written`. It then serves a fake service and replays the
 * connection callbacks in order. The peer's own NearbySessionCrypto answers the engine's HELLO
 * with a HELLO_ACK. After that, frames reach the engine through `notify`, a TX notification.
 * Frames leave it through `nextFrame`, which also completes the write so the engine's send queue
 * advances. Inbound and ACK events are collected on an IO scope into synchronized lists, and
 * `waitFor` polls them.
 */
package ru.bridelio.flowchat.transport.ble

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.pm.PackageManager
import java.util.Collections
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.bridelio.flowchat.transport.TransportSendResult

/**
 * Direct nearby delivery on Robolectric's Bluetooth shadows: the engine dials a fake peer, runs
 * HELLO, and every message is acknowledged once (RECEIVED, then DUPLICATE for a repeat); our own
 * message turns delivered when the peer's ACK comes back, and fails when it never does.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NearbyBleEngineAckTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var engine: NearbyBleEngine
    private lateinit var gatt: BluetoothGatt
    private lateinit var callback: BluetoothGattCallback
    private lateinit var rx: BluetoothGattCharacteristic
    private lateinit var tx: BluetoothGattCharacteristic
    private val peer = NearbySessionCrypto()
    private val peerId = "FC-FFFF"
    /**
     * This scope is cancelled in tearDown; it carries only the two flow collectors.
     */
    private val collect = CoroutineScope(Dispatchers.IO)
    /**
     * The list is synchronized because collectors append from an IO thread while the test thread
     * reads.
     */
    private val inbound = Collections.synchronizedList(mutableListOf<NearbyInboundEvent>())
    private val acks = Collections.synchronizedList(mutableListOf<NearbyAckEvent>())

    @Before
    fun connectAndHandshake() {
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        engine = NearbyBleEngine.get(app) { "app-device" }
        // The collectors start before the engine is enabled or connected.
        collect.launch { engine.inbound.collect { inbound.add(it) } }
        collect.launch { engine.acks.collect { acks.add(it) } }
        runBlocking { engine.setEnabled(true) }
        // The debug snapshot is the failure message here and in the timeout errors below.
        assertTrue(engine.debugSnapshot(), engine.state.value.enabled)

        val address = "00:11:22:33:44:55"
        runBlocking { engine.connectTo(address) }
        // Exactly one GATT must exist for the dialed address; its original callback is kept to
        // drive the engine.
        gatt = shadowOf(adapter.getRemoteDevice(address)).bluetoothGatts.single()
        callback = shadowOf(gatt).gattCallback
        // The shadow completes a write at once, inside the engine's write call; record it instead, so
        // nextFrame completes each write once, as a real stack does (a second completion dropped a queued frame).
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
            override fun onCharacteristicWrite(g: BluetoothGatt?, c: BluetoothGattCharacteristic?, status: Int) {
                // Only the written bytes are recorded here; completion is deferred to nextFrame or
                // drainFrames.
                written.add(shadowOf(gatt).latestWrittenBytes)
            }
        })
        rx = BluetoothGattCharacteristic(NearbyBleUuids.RX_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        tx = BluetoothGattCharacteristic(NearbyBleUuids.TX_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        val cccd = BluetoothGattDescriptor(NearbyBleUuids.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE)
        tx.addDescriptor(cccd)
        shadowOf(gatt).addDiscoverableService(
            BluetoothGattService(NearbyBleUuids.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                addCharacteristic(rx)
                addCharacteristic(tx)
            },
        )
        // The callbacks are replayed in order: connected, then MTU 517, then service discovery,
        // then the CCCD write that enables notifications. Only after these does the test expect
        // the HELLO frame.
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        callback.onMtuChanged(gatt, 517, BluetoothGatt.GATT_SUCCESS)
        // Discovery is reported only if the engine has not already picked up the RX
        // characteristic, to avoid a second discovery callback.
        if (engine.clientRxCharacteristic == null) callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS)
        callback.onDescriptorWrite(gatt, cccd, BluetoothGatt.GATT_SUCCESS)

        val hello = nextFrame()
        assertEquals(FcBleProtocol.TYPE_HELLO.toInt(), hello.packetType)
        // The peer reads the engine's public key from the HELLO and derives its session from its
        // own id, the engine's sender id and that key.
        val info = peer.parseHelloPayload(hello.payload)!!
        assertTrue(peer.establishWithPeer(peerId, hello.senderDeviceId, info.publicKey))
        // The HELLO_ACK carries the peer's hello with user hash "peer-hash", which later shows up
        // as senderUserHash on inbound messages.
        notify(FcBleProtocol.encodeControl(FcBleProtocol.TYPE_HELLO_ACK, peerId, "h1", peer.buildHelloPayload("Peer", userHash = "peer-hash")))
        waitFor { engine.state.value.phase == NearbyConnectionPhase.Ready }
        assertEquals(peerId, engine.state.value.connectedPeerId)
        assertTrue(engine.state.value.sessionEncrypted)
    }

    @After
    fun tearDown() {
        // Releases the engine and stops the collectors started in setup.
        engine.release()
        collect.cancel()
    }

    @Test
    fun inboundMessageIsAckedOnceAndRepeatsAreDuplicates() {
        // Clears the profile and route frames queued after the handshake, so the next frames
        // belong to the test.
        drainFrames()
        // The peer encrypts under message id "in-1", the same id the frame carries.
        val message = FcBleProtocol.encodeMessagePayload(peerId, "in-1", peer.encrypt("in-1", "hello there".toByteArray())!!)
        notify(message)
        val ack = nextFrame(FcBleProtocol.TYPE_MESSAGE_ACK)
        assertEquals(FcBleProtocol.TYPE_MESSAGE_ACK.toInt(), ack.packetType)
        assertEquals("in-1", ack.messageId)
        assertEquals(FcBleProtocol.ACK_RECEIVED, FcBleProtocol.parseAckStatus(ack.payload))
        waitFor { inbound.isNotEmpty() }
        assertEquals("hello there", inbound.single().text)
        assertEquals("peer-hash", inbound.single().senderUserHash)

        // Resending the identical frame must produce a DUPLICATE ACK and an inbound event flagged
        // duplicate, while messagesReceived stays at 1.
        notify(message)
        assertEquals(FcBleProtocol.ACK_DUPLICATE, FcBleProtocol.parseAckStatus(nextFrame(FcBleProtocol.TYPE_MESSAGE_ACK).payload))
        waitFor { inbound.size == 2 }
        assertTrue(inbound[1].duplicate)
        assertEquals(1, engine.state.value.messagesReceived)

        // a frame the session cannot open is neither acked nor delivered
        notify(FcBleProtocol.encodeMessagePayload(peerId, "in-2", NearbySessionCrypto().also {
            it.establishWithPeer("x", "y", NearbySessionCrypto().ensureLocalKey().publicKey)
        }.encrypt("in-2", "forged".toByteArray())!!))
        // With no ACK frame to wait for, a fixed pause gives the engine time to act before the
        // test checks that nothing was delivered.
        Thread.sleep(200)
        assertEquals(2, inbound.size)
    }

    @Test
    fun outgoingMessageIsDeliveredByAckOrFailsWithout() {
        drainFrames()
        // Accepted comes back before any ACK exists, and delivery is confirmed only later by the
        // peer's ACK frame.
        val sent = runBlocking { engine.sendText("to the peer", "out-1") }
        assertEquals(TransportSendResult.Accepted, sent)
        val frame = nextFrame(FcBleProtocol.TYPE_MESSAGE)
        // The peer opens the frame with the same message id "out-1".
        assertEquals("to the peer", String(peer.decrypt("out-1", frame.payload)!!))
        // A RECEIVED ACK for out-1 must appear as an ACK event and mark that message line
        // delivered and not failed.
        notify(FcBleProtocol.encodeControl(FcBleProtocol.TYPE_MESSAGE_ACK, peerId, "out-1", FcBleProtocol.encodeAckPayload("RECEIVED")))
        waitFor { acks.isNotEmpty() }
        assertEquals(NearbyAckEvent("out-1", "RECEIVED"), acks.single())
        val line = engine.state.value.messages.single { it.messageId == "out-1" }
        assertTrue(line.delivered && !line.failed)

        assertEquals(TransportSendResult.Accepted, runBlocking { engine.sendText("nobody answers", "out-2") })
        nextFrame(FcBleProtocol.TYPE_MESSAGE)
        // out-2 is never acknowledged, so the test waits up to 10 seconds for the engine to mark
        // it failed.
        waitFor(10_000) { engine.state.value.messages.single { it.messageId == "out-2" }.failed }
        // 81 two-byte letters exceed the frame limit and fail permanently. An unknown target id
        // has no route and fails temporarily.
        assertEquals(TransportSendResult.PermanentFailure("too_large"), runBlocking { engine.sendText("ж".repeat(81)) })
        assertEquals(TransportSendResult.TemporaryFailure("no_route"), runBlocking { engine.sendText("x", null, "FC-0000") })
    }

    /** Frames the engine wrote to the peer's RX, in order, each awaiting its completion. */
    private val written = LinkedBlockingQueue<ByteArray>()

    /** The next frame the engine wrote to the peer's RX; completes that write so the queue moves. */
    /** The next frame written, of [type] when given: profile and route frames queued late are passed over. */
    private fun nextFrame(type: Byte? = null): FcBleProtocol.Packet {
        while (true) {
            // Each poll waits up to 10 seconds, then fails with the engine snapshot.
            val bytes = written.poll(10, TimeUnit.SECONDS) ?: error("timed out; ${engine.debugSnapshot()}")
            // The write is completed before the frame is decoded or skipped, so the engine's queue
            // advances even past frames the test ignores.
            callback.onCharacteristicWrite(gatt, rx, BluetoothGatt.GATT_SUCCESS)
            val packet = FcBleProtocol.decode(bytes)!!
            // packetType is an Int on the decoded packet, so the Byte constant is widened before
            // comparing.
            if (type == null || packet.packetType == type.toInt()) return packet
        }
    }

    /** Profile and route frames the handshake queued. */
    private fun drainFrames() {
        // The drain stops after 150 ms with no new write, completing each drained write on the
        // way.
        while (written.poll(150, TimeUnit.MILLISECONDS) != null) {
            callback.onCharacteristicWrite(gatt, rx, BluetoothGatt.GATT_SUCCESS)
        }
    }

    /**
     * The frame is delivered as a TX notification, the path the engine reads peer frames from.
     */
    private fun notify(packet: FcBleProtocol.Packet) =
        callback.onCharacteristicChanged(gatt, tx, FcBleProtocol.encode(packet))

    /**
     * Polls every 20 ms; check throws with the engine snapshot once the deadline passes.
     */
    private fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; ${engine.debugSnapshot()}" }
            Thread.sleep(20)
        }
    }
}
