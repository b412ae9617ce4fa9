/*
 * Tests the nearby (BLE) chat end to end inside one Robolectric process. A second NearbyBleEngine
 * acts as the other phone, with its own files directory and identity. It is made to win nothing in
 * the dial order, so the app is the side that connects. The app finds the peer through a faked
 * scan result and connects through a connection interceptor. linkToPeer then joins the app's GATT
 * client to the peer's GATT server by wrapping the client callback and by setting
 * AirGattServer.notify, with every crossing scheduled on the single radio thread. The nearby
 * singletons are reflected back to null before and after, so each test starts as a fresh process
 * would. A second test checks only the on-disk message store and the avatar cache.
 */
package ru.bridelio.flowchat.ui.main

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.lang.reflect.Modifier
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothGattServer
import ru.bridelio.flowchat.AppHost
import ru.bridelio.flowchat.LoginSteps
import ru.bridelio.flowchat.crypto.FakeAndroidKeyStore
import ru.bridelio.flowchat.data.AuthUserDto
import ru.bridelio.flowchat.data.LoginCookiesDto
import ru.bridelio.flowchat.data.SessionStore
import ru.bridelio.flowchat.data.nearby.NearbyIdentityStore
import ru.bridelio.flowchat.data.nearby.NearbyLocalStore
import ru.bridelio.flowchat.data.nearby.NearbyMessage
import ru.bridelio.flowchat.data.nearby.NearbyMessageRepository
import ru.bridelio.flowchat.transport.TransportSendResult
import ru.bridelio.flowchat.transport.ble.BleExperimentalController
import ru.bridelio.flowchat.transport.ble.CachedUserProfile
import ru.bridelio.flowchat.transport.ble.NearbyBleEngine
import ru.bridelio.flowchat.transport.ble.NearbyBleUuids
import ru.bridelio.flowchat.transport.ble.NearbyGatewayStore
import ru.bridelio.flowchat.transport.ble.NearbyInternetGateway
import ru.bridelio.flowchat.transport.ble.NearbyPeerKeyStore
import ru.bridelio.flowchat.transport.ble.NearbyProfileCache
import ru.bridelio.flowchat.transport.ble.NearbyRelayManager
import ru.bridelio.flowchat.transport.ble.NearbyRelayStore
import ru.bridelio.flowchat.transport.ble.NearbyInboundEvent

/**
 * The nearby chat as a user reaches it, with a second phone near: that phone is a second
 * NearbyBleEngine with its own identity, advertising. The app (MainActivity, signed in) finds it
 * by its scan, dials it and runs HELLO over GATT; Settings ▸ Nearby shows the peer, a line from
 * the other phone raises the invite banner, which opens the nearby chat with that line, and a line
 * typed there reaches the other phone and comes back delivered. Robolectric's Bluetooth shadows have no
 * air between a GATT client and a server: [air] carries each write, descriptor write and
 * notification across, after the call that started it returns, as a radio does.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = AppHost.PHONE, shadows = [AirGattServer::class])
class NearbyChatTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Started for each test instance rather than once per class, and stopped in tearDown.
     */
    private val backend = AppHost.startBackend()
    /**
     * Only the chat test creates it, so tearDown checks isInitialized before releasing it.
     */
    private lateinit var peer: NearbyBleEngine

    @After
    fun tearDown() {
        if (::peer.isInitialized) peer.release()
        BleExperimentalController.get(app).release()
        forgetNearbySingletons()
        // Cleared so that no later test delivers notifications into this test's finished link.
        AirGattServer.notify = null
        AppHost.forgetSession(app)
        AppHost.stopBackend(backend)
    }

    @Test
    fun storedNearbyMessagesAndAvatarsAreKept() {
        AppHost.startWorkManager()
        // One stored message without an id costs only itself.
        File(app.filesDir, "nearby").apply { mkdirs() }.resolve("messages.json").writeText(
            """[{"messageId":"m1","nearbyConversationId":"c1","text":"old","timestampMs":1},{"nearbyConversationId":"c1","text":"no id"}]""",
        )
        val store = NearbyLocalStore(app)
        store.upsertMessage(NearbyMessage("m2", "c1", "", "", text = "new", timestampMs = 2, outgoing = true))
        assertEquals(listOf("m1", "m2"), store.listMessages("c1").map { it.messageId })

        // The avatar that follows its profile meta is cached under the same versions.
        val cache = NearbyProfileCache.get(app)
        cache.put(CachedUserProfile("peer-hash", profileVersion = 1, avatarVersion = 2, avatarHash = "h"))
        // The avatar is stored with the same avatar version (2) and hash as the cached profile,
        // and its path is then read back from that profile.
        val path = cache.storeAvatarBytes("peer-hash", byteArrayOf(1, 2, 3), 2, "h")
        assertEquals(path, cache.get("peer-hash")!!.avatarPath)
    }

    @Test
    fun chatsWithAPhoneFoundNearby() {
        // Cleared at the start too, since another test class may have left engines bound to its
        // own application.
        forgetNearbySingletons()
        FakeAndroidKeyStore.install()
        AppHost.startWorkManager()
        shadowOf(app as android.app.Application).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
        )
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)

        // The other phone; the side with the smaller node id dials, here the app.
        val peerPhone = object : ContextWrapper(app) {
            override fun getApplicationContext(): Context = this
            override fun getFilesDir(): File = File(app.filesDir, "peer-phone").apply { mkdirs() }
        }
        // Deletes both identities and makes new ones until the app's deviceId compares lower than
        // the peer's, so the app is the side that dials.
        while (NearbyIdentityStore(app).getOrCreate().deviceId >= NearbyIdentityStore(peerPhone).getOrCreate().deviceId) {
            listOf(app.filesDir, peerPhone.filesDir).forEach { File(it, "nearby").deleteRecursively() }
        }
        // Filled from the peer's coroutine scope while the test thread reads it.
        val inbound = Collections.synchronizedList(mutableListOf<NearbyInboundEvent>())
        // The engine's constructor is not public. The single non-synthetic constructor is called
        // with the peer's context and a suspend function that yields "peer-phone".
        peer = NearbyBleEngine::class.java.declaredConstructors.single { !it.isSynthetic }.run {
            isAccessible = true
            newInstance(peerPhone, suspend { "peer-phone" }) as NearbyBleEngine
        }
        // The username set here is the text that the Settings screen must show once the peer is
        // ready.
        peer.setLocalProfile("Борис Петров", "boris", "peer-hash")
        runBlocking { peer.setEnabled(true) }
        peer.scope.launch { peer.inbound.collect { inbound.add(it) } }
        val peerId = peer.state.value.localEphemeralId
        val peerDevice = adapter.getRemoteDevice(PEER_ADDRESS)
        // The scan result carries the peer's advert at an RSSI of -50.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(peerDevice, advert(peerId), -50, 0))
        // Connecting to the peer device runs linkToPeer. The app's own address is the device the
        // peer's server sees as its client.
        shadowOf(peerDevice).setGattConnectionInterceptor { gatt -> linkToPeer(gatt, adapter.getRemoteDevice(APP_ADDRESS)) }

        val user = backend.addUser("near@example.org", "Анна", "Смирнова")
        runBlocking {
            SessionStore(app).save(AuthUserDto(user.id, user.hash, "Анна Смирнова", "anna", user.email), LoginCookiesDto("secure_near", "", ""))
        }
        val launch = requireNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
        ActivityScenario.launch<Activity>(launch).use {
            LoginSteps(compose, backend).awaitMainScreen()
            // The last matching node is clicked, because the settings label appears on more than
            // one node.
            compose.onAllNodesWithText("Настройки").onLast().performSemanticsAction(SemanticsActions.OnClick)
            val row = "Nearby (без интернета)"
            // The row is scrolled into view first, since the settings list may not hold nodes that
            // are off screen.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText(row))
            compose.onNodeWithText(row).performSemanticsAction(SemanticsActions.OnClick)
            await("Ваш ID", substring = true)
            // The peer's card, named by its username, once HELLO has made it a ready mesh peer.
            await("boris")
            // The peer's send must be accepted right away; the invite banner then shows it on the
            // app's side.
            assertEquals(TransportSendResult.Accepted, runBlocking { peer.sendText("Привет с телефона рядом") })
            await("Вам пишут рядом")
            compose.onNodeWithText("Открыть").performSemanticsAction(SemanticsActions.OnClick)
            await("Привет с телефона рядом")

            compose.onNode(hasSetTextAction()).performTextInput("Привет рядом")
            compose.onNodeWithContentDescription("Отправить").performSemanticsAction(SemanticsActions.OnClick)
            compose.waitUntil(10_000) { inbound.isNotEmpty() }
            // Exactly one event reaches the peer, with the typed text and the signed-in user's
            // hash as its sender.
            assertEquals("Привет рядом", inbound.single().text)
            assertEquals(user.hash, inbound.single().senderUserHash)
            // The delivered mark shows that the peer's acknowledgement came back over the same
            // link.
            await("Доставлено", substring = true)
        }
    }

    /**
     * On timeout, throws an AssertionError carrying both engines' debug snapshots. It reads peer,
     * so it is only for use after peer has been created.
     */
    private fun await(text: String, substring: Boolean = false) = runCatching {
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
    }.getOrElse { throw AssertionError("'$text' not shown; app: ${BleExperimentalController.get(app).debugSnapshot()}\npeer: ${peer.debugSnapshot()}", it) }

    /**
     * The nearby singletons live as long as the process, bound to the application of the test that
     * made them; this test starts without them, as a new process does, and leaves none behind.
     */
    private fun forgetNearbySingletons() = listOf(
        NearbyBleEngine::class.java, BleExperimentalController::class.java, NearbyRelayManager::class.java,
        NearbyInternetGateway::class.java, NearbyPeerKeyStore::class.java, NearbyRelayStore::class.java,
        NearbyGatewayStore::class.java, NearbyProfileCache::class.java, NearbyMessageRepository::class.java,
    ).forEach { type ->
        type.declaredFields.filter { Modifier.isStatic(it.modifiers) && it.type == type }.forEach {
            it.isAccessible = true
            it.set(null, null)
        }
    }

    /** The advert the peer's engine sends: its service UUID, and its node id as service data. */
    private fun advert(peerId: String): ScanRecord {
        // The UUID is written as 16 little-endian bytes, least significant half first, so the
        // whole UUID appears with its bytes reversed.
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(NearbyBleUuids.SERVICE.leastSignificantBits).putLong(NearbyBleUuids.SERVICE.mostSignificantBits).array()
        val id = peerId.toByteArray()
        // Each structure starts with its length, which counts its type byte and its payload. 17 is
        // 1 plus the 16 UUID bytes; the second is 17 plus the id's length, so an 8-byte id gives
        // 25.
        return ScanRecord.parseFromBytes(byteArrayOf(17, 0x07) + uuid + byteArrayOf((17 + id.size).toByte(), 0x21) + uuid + id)
    }

    /**
     * The app's GATT client [gatt] meets the peer's GATT server: the client sees the server's
     * service, its writes arrive at the server as write requests and the server's notifications at
     * the client, each a moment later on the air thread, and each completes at its sender then.
     */
    private fun linkToPeer(gatt: BluetoothGatt, appDevice: BluetoothDevice) {
        // The peer must have been enabled first, or it has no GATT server and the !! throws.
        val server = peer.gattServer!!
        val serverSide = shadowOf(server).gattServerCallback
        val service = server.getService(NearbyBleUuids.SERVICE)
        val rx = service.getCharacteristic(NearbyBleUuids.RX_WRITE)
        val cccd = service.getCharacteristic(NearbyBleUuids.TX_NOTIFY).getDescriptor(NearbyBleUuids.CCCD)
        // The client has its own TX characteristic, with a CCCD descriptor, so it can enable
        // notifications and receive them on this object.
        val clientTx = BluetoothGattCharacteristic(NearbyBleUuids.TX_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
            .apply { addDescriptor(BluetoothGattDescriptor(NearbyBleUuids.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE)) }
        shadowOf(gatt).addDiscoverableService(
            BluetoothGattService(NearbyBleUuids.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                addCharacteristic(BluetoothGattCharacteristic(NearbyBleUuids.RX_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
                addCharacteristic(clientTx)
            },
        )
        // The app's real callback is wrapped. Connection and discovery pass straight through;
        // writes and MTU changes are also passed on to the server.
        val client = shadowOf(gatt).gattCallback
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = client.onConnectionStateChange(g, status, state)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = client.onServicesDiscovered(g, status)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
                // The server hears of the new MTU on the air thread, while the client is told at
                // once.
                air { serverSide.onMtuChanged(appDevice, mtu) }
                client.onMtuChanged(g, mtu, status)
            }
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
                // The value is read now, before the air thread runs, since the descriptor object
                // may be written again in the meantime.
                @Suppress("DEPRECATION") val value = d.value
                air {
                    // Fixed request ids, and no response needed, so the peer's server never has to
                    // call sendResponse.
                    serverSide.onDescriptorWriteRequest(appDevice, 1, cccd, false, false, 0, value)
                    client.onDescriptorWrite(g, d, status)
                }
            }
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                // The value is copied because the characteristic's value may be overwritten by the
                // next write before this one crosses.
                @Suppress("DEPRECATION") val value = c.value.copyOf()
                air {
                    serverSide.onCharacteristicWriteRequest(appDevice, 2, rx, false, false, 0, value)
                    // The client learns that its write completed only after the server has
                    // received it, so its next write cannot overtake this one.
                    client.onCharacteristicWrite(g, c, status)
                }
            }
        })
        // Each server notification reaches the client as a change on the client's own TX
        // characteristic; after that the server is told the notification was sent.
        AirGattServer.notify = { device, value ->
            air {
                client.onCharacteristicChanged(gatt, clientTx, value)
                serverSide.onNotificationSent(device, BluetoothGatt.GATT_SUCCESS)
            }
        }
        // Both sides are told of the connection after 100 ms, the server before the client.
        air(100) {
            serverSide.onConnectionStateChange(appDevice, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
            client.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        }
    }

    /**
     * Schedules the event on the single radio thread, so events run one at a time, each after its
     * delay; the default delay is 5 ms.
     */
    private fun air(delayMs: Long = 5, event: () -> Unit) {
        radio.schedule(event, delayMs, TimeUnit.MILLISECONDS)
    }

    private companion object {
        const val APP_ADDRESS = "0A:00:00:00:00:01"
        const val PEER_ADDRESS = "0B:00:00:00:00:02"
        /**
         * One radio thread for all tests of the class, held in the companion object.
         */
        val radio = Executors.newSingleThreadScheduledExecutor()
    }
}

/** The server's notification, which Robolectric's GATT server shadow does not carry, goes on the air. */
@Implements(BluetoothGattServer::class)
class AirGattServer : ShadowBluetoothGattServer() {
    /**
     * Replaces the shadow's notifyCharacteristicChanged. If no link has set notify, it returns
     * ERROR_PROFILE_SERVICE_NOT_BOUND and nothing is sent. Otherwise it passes the device and
     * value on and returns SUCCESS; characteristic and confirm are not used.
     */
    @Implementation
    protected fun notifyCharacteristicChanged(
        device: BluetoothDevice,
        characteristic: BluetoothGattCharacteristic,
        confirm: Boolean,
        value: ByteArray,
    ): Int {
        val deliver = notify ?: return BluetoothStatusCodes.ERROR_PROFILE_SERVICE_NOT_BOUND
        deliver(device, value)
        return BluetoothStatusCodes.SUCCESS
    }

    companion object {
        /**
         * Set by the test thread and read on the threads that send notifications, hence volatile.
         */
        @Volatile
        var notify: ((BluetoothDevice, ByteArray) -> Unit)? = null
    }
}
