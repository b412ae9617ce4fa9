/*
 * Runs a Bluetooth LE mesh in which each phone is a GATT server and a GATT client at once. It
 * advertises the service with its node id in the scan response and scans for others. Only the side
 * with the smaller id dials, so each pair of phones gets one link. Bytes from either role enter
 * `handleIncomingBytes`, which sends HELLO frames to `onHello` to set up a per-link
 * `NearbySessionCrypto` and mark the peer ready. Other frames go to `onPeerFrame` only from ready
 * peers. Outbound frames go through `writeToAddress`, into a per-link write queue or the shared
 * server notify queue, each keeping one operation in flight until its stack callback.
 * `setEnabled(true)` has to run first, because it sets `localId` and starts the server,
 * advertising and scanning. Results reach callers through the `_state` StateFlow and several
 * SharedFlows.
 */
package ru.bridelio.flowchat.transport.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import ru.bridelio.flowchat.data.nearby.NearbyIdentityStore
import ru.bridelio.flowchat.transport.TransportPacket
import ru.bridelio.flowchat.transport.TransportSendResult

/**
 * Nearby BLE engine: one GATT server (peripheral, advertises [NearbyBleUuids.SERVICE]) and GATT
 * clients (central, scans for it) carrying [FcBleProtocol] frames.
 *
 * A link is one BLE connection: the primary client link ([asCentral]), extra client links
 * ([extraOutbound], [SecondaryGattCallback]) or inbound centrals on the server
 * ([activeServerPeerDevices]). Each link runs HELLO, which binds a [NearbySessionCrypto] session
 * to it ([sessionCrypto] for the primary link); MESSAGE and DATA payloads are encrypted with it,
 * control frames (acks, relay, profile) are not. Peers that finished HELLO are mesh peers, keyed by
 * their node id (the [NearbyIdentityStore] device id each side sends as sender id).
 */
@SuppressLint("MissingPermission")
class NearbyBleEngine private constructor(
    context: Context,
    private val deviceIdProvider: suspend () -> String,
) {
    /**
     * The singleton keeps only the application context, never the caller's.
     */
    private val appContext = context.applicationContext
    /**
     * The `SupervisorJob` keeps a failed timer, fallback or ack task from cancelling the engine's
     * other coroutines.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val identityStore = NearbyIdentityStore(appContext)
    /**
     * Looked up through `NearbyPeerKeyStore.get` on every access instead of being held in a field.
     */
    private val peerKeys: NearbyPeerKeyStore get() = NearbyPeerKeyStore.get(appContext)
    private val mesh = NearbyMeshTable()
    /**
     * Remembers "sender|messageId" keys so a repeated MESSAGE or DATA frame is flagged as a
     * duplicate.
     */
    private val seen = FcBleSeenStore()
    /**
     * A separate store keeps relay-ack keys ("messageId|status|toward") apart from message keys.
     */
    private val ackSeen = FcBleSeenStore(256)

    /**
     * Internal and mutable so the engine's helper tasks can update it; every UI-facing field lives
     * here.
     */
    internal val _state = MutableStateFlow(NearbyUiState())
    val state: StateFlow<NearbyUiState> = _state.asStateFlow()
    /**
     * Without a replay buffer, a `tryEmit` with no active collector is lost, and with a full
     * buffer it fails. Events here and in the flows below are best-effort.
     */
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 32)
    val events: SharedFlow<String> = _events.asSharedFlow()
    private val _inbound = MutableSharedFlow<NearbyInboundEvent>(extraBufferCapacity = 64)
    val inbound: SharedFlow<NearbyInboundEvent> = _inbound.asSharedFlow()
    private val _acks = MutableSharedFlow<NearbyAckEvent>(extraBufferCapacity = 64)
    val acks: SharedFlow<NearbyAckEvent> = _acks.asSharedFlow()
    private val _relayAcks = MutableSharedFlow<NearbyAckEvent>(extraBufferCapacity = 64)
    val relayAcks: SharedFlow<NearbyAckEvent> = _relayAcks.asSharedFlow()
    private val _relayInbound = MutableSharedFlow<NearbyRelayInboundEvent>(extraBufferCapacity = 64)
    val relayInbound: SharedFlow<NearbyRelayInboundEvent> = _relayInbound.asSharedFlow()
    private val _peerReady = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val peerReady: SharedFlow<String> = _peerReady.asSharedFlow()

    /** Session of the primary link; the other links keep theirs in [linkCrypto]. */
    @Volatile internal var sessionCrypto = NearbySessionCrypto()
    /**
     * Keyed by link address, for every link except the primary one.
     */
    private val linkCrypto = ConcurrentHashMap<String, NearbySessionCrypto>()

    /** ACK timeout jobs of our direct messages, by message id. */
    internal val pendingAcks = ConcurrentHashMap<String, Job>()
    /** Who handed us each inbound message, so its acks go back the same way. */
    private val ackRoute = object : LinkedHashMap<String, String>(64, 0.75f, false) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean = size > 256
    }

    /** One client link with its own write queue; writes go out one at a time. */
    class OutboundLink(val address: String, val gatt: BluetoothGatt) {
        /**
         * 23 is the default ATT MTU before any exchange.
         */
        @Volatile var mtu: Int = 23
        @Volatile var helloSent: Boolean = false
        @Volatile var servicesDiscovered: Boolean = false
        @Volatile var rx: BluetoothGattCharacteristic? = null
        @Volatile var tx: BluetoothGattCharacteristic? = null
        /**
         * Guards `writeQueue` and `writeInFlight`. The queue head is the write in flight; it is
         * removed only when the stack reports completion.
         */
        val writeLock = Any()
        val writeQueue = ArrayDeque<ByteArray>()
        var writeInFlight: Boolean = false
    }

    /** A peer that finished HELLO on the link at [address]. */
    internal class MeshPeer(val deviceId: String, @Volatile var address: String) {
        @Volatile var ready: Boolean = false
        var name: String = ""
        var username: String = ""
        var userHash: String = ""
        var identityKeyB64: String = ""
        var capabilities: Set<String> = emptySet()
        var protocol: String = ""
        var hasInternet: Boolean = false
        var rssi: Int? = null
    }
    /**
     * Keyed by lowercased node id; lookups lowercase their argument to match.
     */
    private val meshPeers = ConcurrentHashMap<String, MeshPeer>()

    /**
     * Set only when we dialled the primary link. When the primary is an inbound central,
     * `primaryAddress` is set and this stays null.
     */
    @Volatile private var primaryOutbound: OutboundLink? = null
    internal val extraOutbound = ConcurrentHashMap<String, OutboundLink>()
    @Volatile private var primaryAddress: String? = null
    /**
     * The last manual target, preferred by `reconnect` over the primary address.
     */
    @Volatile private var lastConnectAddress: String? = null

    internal var gattServer: BluetoothGattServer? = null
    private var serverTx: BluetoothGattCharacteristic? = null
    /**
     * Inbound centrals by address. The server callback leaves out our own client links seen in
     * reverse.
     */
    internal val activeServerPeerDevices = ConcurrentHashMap<String, BluetoothDevice>()
    internal val inboundCccdWatchdogs = ConcurrentHashMap<String, Job>()
    private val serverMtu = ConcurrentHashMap<String, Int>()
    /**
     * Inbound links on which our HELLO went out, read by `helloSentOn`.
     */
    private val helloSentServer: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * A single notify queue shared by all inbound centrals, with one notification in flight at a
     * time.
     */
    private val notifyLock = Any()
    private val notifyQueue = ArrayDeque<Pair<BluetoothDevice, ByteArray>>()
    private var notifyInFlight = false

    /** True while the primary link is our client connection. */
    @Volatile internal var asCentral: Boolean = false
    /**
     * Flags for the primary link only; they are reset when a client link connects and when the
     * primary link goes.
     */
    @Volatile internal var helloSentThisLink: Boolean = false
    /**
     * A single flag for all inbound links; any new inbound connection resets it, and any CCCD
     * enable sets it.
     */
    @Volatile internal var cccdEnabledThisLink: Boolean = false
    /**
     * Zero until a link exists; `awaitUsableMtu` polls this value.
     */
    @Volatile internal var negotiatedMtu: Int = 0
    /**
     * Null until the primary client link has discovered its services, and always null when the
     * primary is inbound.
     */
    internal val clientRxCharacteristic: BluetoothGattCharacteristic? get() = primaryOutbound?.rx

    @Volatile private var localId: String = ""
    @Volatile private var appDeviceId: String = ""
    @Volatile private var internetAdvertised = false
    @Volatile private var profileVersion = 0
    @Volatile private var avatarHash = ""
    @Volatile private var profileVisibility = NearbyProfileVisibility.VISIBLE
    @Volatile private var profileExchange: NearbyProfileExchange? = null
    @Volatile private var scanning = false
    @Volatile private var advertising = false

    /**
     * Resolved on every use; null on devices without the Bluetooth service.
     */
    private val manager: BluetoothManager? get() = appContext.getSystemService(BluetoothManager::class.java)

    fun attachProfileExchange(exchange: NearbyProfileExchange) {
        profileExchange = exchange
    }

    fun meshTable(): NearbyMeshTable = mesh

    // ---- settings -------------------------------------------------------------------------

    fun setLocalDisplayName(name: String) = _state.update { it.copy(localDisplayName = name.trim()) }

    fun setLocalProfile(displayName: String, username: String, userHash: String = "") = _state.update {
        it.copy(
            localDisplayName = displayName.trim(),
            localUsername = username.trim().removePrefix("@"),
            localUserHash = userHash.trim(),
        )
    }

    fun setRelayAdvertised(enabled: Boolean) = _state.update { it.copy(relayAdvertised = enabled) }

    /** A change is re-announced to ready peers, so they learn the gateway at once. */
    fun setInternetAdvertised(enabled: Boolean) {
        // Returns early when nothing changed, so peers are not flooded with repeat HELLOs.
        if (internetAdvertised == enabled) return
        internetAdvertised = enabled
        publishMesh()
        // These go out as HELLO_ACK, which `onHello` never answers, so the announcement causes no
        // reply storm.
        announceHelloToReadyPeers()
    }

    fun setLocalProfileMeta(version: Int, avatarHash: String, visibility: String) {
        profileVersion = version
        this.avatarHash = avatarHash
        profileVisibility = visibility
        // Only ready peers are told; a peer that becomes ready later gets the meta from `onHello`.
        meshPeers.values.filter { it.ready }.forEach { sendProfileMeta(it.deviceId) }
    }

    fun setChatOpen(open: Boolean) = _state.update {
        // Opening the chat clears unread and the invite banner; closing it keeps them.
        if (open) it.copy(chatOpen = true, unreadCount = 0, invitePending = false) else it.copy(chatOpen = false)
    }

    fun dismissInvite() = _state.update { it.copy(invitePending = false) }

    fun updateRelayStats(pending: Int, forwarded: Int? = null) = _state.update {
        // A null `forwarded` keeps the previous forwarded count.
        it.copy(relayPacketsPending = pending, relayForwarded = forwarded ?: it.relayForwarded)
    }

    /**
     * Drops the chat lines and scan rows once nothing happened for [ttlMs] and no peer is ready.
     * Returns true when something was pruned.
     */
    fun pruneIfIdle(ttlMs: Long): Boolean {
        // Checked in order: a ready peer always blocks pruning. A `lastActivityMs` of 0 means no
        // activity yet and also blocks it. For example, a ttl of 600000 ms with the last activity
        // 700000 ms ago and some lines present prunes.
        val s = _state.value
        if (anyMeshReady()) return false
        if (s.lastActivityMs == 0L || System.currentTimeMillis() - s.lastActivityMs < ttlMs) return false
        // Nothing to drop means false, even when idle.
        if (s.messages.isEmpty() && s.peers.isEmpty() && !s.invitePending) return false
        _state.update { it.copy(messages = emptyList(), peers = emptyList(), unreadCount = 0, invitePending = false) }
        Log.i(TAG, "idle ${ttlMs}ms — nearby chat pruned")
        return true
    }

    fun refreshCapabilities() {
        val adapter = manager?.adapter
        // Support needs both an adapter and the LE system feature.
        val supported = adapter != null &&
            appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
        // A throw from `isEnabled` is read as Bluetooth being off.
        val on = runCatching { adapter?.isEnabled == true }.getOrDefault(false)
        _state.update { it.copy(bleSupported = supported, bluetoothOn = on, permissionsOk = hasPermissions()) }
    }

    private fun hasPermissions(): Boolean {
        // Android 12 and later check the three runtime Bluetooth permissions; older versions check
        // fine location, which scanning needs there.
        val needed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE,
            )
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        return needed.all { ContextCompat.checkSelfPermission(appContext, it) == PackageManager.PERMISSION_GRANTED }
    }

    // ---- on / off ---------------------------------------------------------------------------

    suspend fun setEnabled(enabled: Boolean) {
        // Disabling tears everything down before the state is marked off.
        if (!enabled) {
            stopAll()
            _state.update { it.copy(enabled = false, phase = NearbyConnectionPhase.Off, statusMessage = "OFF") }
            return
        }
        // Refreshes first so the checks below see current adapter, permission and power values.
        refreshCapabilities()
        val s = _state.value
        // The first failing check decides the message, in the order support, then permissions,
        // then power.
        val problem = when {
            !s.bleSupported -> "BLE not supported"
            !s.permissionsOk -> "Bluetooth permissions missing"
            !s.bluetoothOn -> "Bluetooth is off"
            else -> null
        }
        if (problem != null) {
            _state.update { it.copy(enabled = false, phase = NearbyConnectionPhase.Error, statusMessage = problem, error = problem) }
            emitEvent(problem)
            return
        }
        // Set before the server starts and advertising begins, because the scan response carries
        // `localId` and `onScanned` compares against it.
        localId = identityStore.getOrCreate().deviceId
        // A failing provider leaves this empty; in the code here it only feeds `debugSnapshot`.
        appDeviceId = runCatching { deviceIdProvider() }.getOrDefault("")
        _state.update {
            it.copy(
                enabled = true,
                phase = NearbyConnectionPhase.Scanning,
                statusMessage = "SCANNING",
                error = null,
                localEphemeralId = localId,
                lastActivityMs = System.currentTimeMillis(),
                maxLinks = NearbyRelayLimits.MAX_CONNECTIONS,
            )
        }
        // The server goes first so that dialling peers find the service when they connect.
        startServer()
        ensureMeshDiscovery()
        publishMesh()
    }

    fun release() {
        stopAll()
        // Restores every state field to its default, including `enabled` false.
        _state.value = NearbyUiState()
    }

    private fun stopAll() {
        stopScan()
        if (advertising) {
            // Uses the same callback object that started advertising, as the platform requires.
            runCatching { manager?.adapter?.bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback) }
            advertising = false
        }
        (listOfNotNull(primaryOutbound) + extraOutbound.values).forEach { runCatching { it.gatt.close() } }
        primaryOutbound = null
        extraOutbound.clear()
        // Each inbound central's connection is cancelled before the server is closed.
        activeServerPeerDevices.values.forEach { d -> runCatching { gattServer?.cancelConnection(d) } }
        activeServerPeerDevices.clear()
        inboundCccdWatchdogs.values.forEach { it.cancel() }
        inboundCccdWatchdogs.clear()
        runCatching { gattServer?.close() }
        gattServer = null
        serverTx = null
        // Taken under the lock so an `onNotificationSent` running at the same moment cannot pump a
        // stale queue.
        synchronized(notifyLock) {
            notifyQueue.clear()
            notifyInFlight = false
        }
        // Ack timers are cancelled so they cannot fire for messages of the torn-down mesh.
        pendingAcks.values.forEach { it.cancel() }
        pendingAcks.clear()
        meshPeers.clear()
        linkCrypto.clear()
        helloSentServer.clear()
        mesh.clear()
        // The primary session is reset in place; the per-link sessions went away with
        // `linkCrypto.clear()`.
        sessionCrypto.resetSession()
        primaryAddress = null
        asCentral = false
        helloSentThisLink = false
        cccdEnabledThisLink = false
        negotiatedMtu = 0
        clearConnectedPeer()
        // Publishes the now empty peer list and topology.
        publishMesh()
    }

    // ---- discovery ----------------------------------------------------------------------------

    /** Keeps advertising on and scans again while there is room for more links. */
    fun ensureMeshDiscovery() {
        // Does nothing while Nearby is off, so callbacks after shutdown cannot restart radios.
        if (!_state.value.enabled) return
        startAdvertising()
        // Scanning stops at the link limit. `onLinkGone` calls this again after a link closes,
        // which restarts the scan.
        if (linkCount() < NearbyRelayLimits.MAX_CONNECTIONS) startScan() else stopScan()
    }

    /**
     * An inbound connection from an address we also dialled is our own link, so it is not counted
     * twice.
     */
    private fun linkCount(): Int =
        (if (primaryOutbound != null) 1 else 0) + extraOutbound.size +
            activeServerPeerDevices.keys.count { !isMirrorOfCentral(it) }

    private fun startScan() {
        // Guarded by the flag, so repeated calls do not register the callback twice.
        if (scanning) return
        val scanner = manager?.adapter?.bluetoothLeScanner ?: return
        // The filter passes only devices that advertise our service UUID.
        val filters = listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(NearbyBleUuids.SERVICE)).build())
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // The flag is set only when the call did not throw; `onScanFailed` clears it again if the
        // scan fails later.
        runCatching { scanner.startScan(filters, settings, scanCallback) }
            .onSuccess { scanning = true }
            .onFailure { fail("scan failed: ${it.message}") }
    }

    private fun stopScan() {
        if (!scanning) return
        runCatching { manager?.adapter?.bluetoothLeScanner?.stopScan(scanCallback) }
        scanning = false
    }

    private fun startAdvertising() {
        // Guarded by the flag; `onStartFailure` clears it so a later `ensureMeshDiscovery` can
        // retry.
        if (advertising) return
        val advertiser = manager?.adapter?.bluetoothLeAdvertiser ?: return
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .setConnectable(true)
            .build()
        val data = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addServiceUuid(ParcelUuid(NearbyBleUuids.SERVICE))
            .build()
        // The node id rides in the scan response: the 128-bit UUID fills most of the advert.
        val response = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addServiceData(ParcelUuid(NearbyBleUuids.SERVICE), localId.toByteArray(Charsets.UTF_8))
            .build()
        // Success here only means the request was accepted; a later asynchronous failure arrives
        // in `onStartFailure`.
        runCatching { advertiser.startAdvertising(settings, data, response, advertiseCallback) }
            .onSuccess { advertising = true }
            .onFailure { fail("advertise failed: ${it.message}") }
    }

    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            // Resetting the flag allows the next `ensureMeshDiscovery` to try again.
            advertising = false
            fail("advertise failed code=$errorCode")
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) = onScanned(result)
        override fun onBatchScanResults(results: MutableList<ScanResult>) = results.forEach { onScanned(it) }
        override fun onScanFailed(errorCode: Int) {
            // Cleared so the next `ensureMeshDiscovery` can restart the scan.
            scanning = false
            fail("scan failed code=$errorCode")
        }
    }

    private fun onScanned(result: ScanResult) {
        // Results without a device address are ignored.
        val address = result.device?.address ?: return
        // The peer's node id comes from the scan response service data; a device without it gives
        // an empty id and is listed but never dialled.
        val peerId = result.scanRecord?.getServiceData(ParcelUuid(NearbyBleUuids.SERVICE))
            ?.toString(Charsets.UTF_8)?.trim().orEmpty()
        val known = meshPeerByAddress(address)
        // The RSSI is kept on a known mesh peer so `routeInfo` and `upsertNeighbor` can report it.
        known?.rssi = result.rssi
        // A name learnt from HELLO wins over the advertised device name.
        val row = NearbyPeerUi(
            address = address,
            ephemeralId = peerId,
            rssi = result.rssi,
            displayName = known?.name.orEmpty().ifBlank { result.scanRecord?.deviceName.orEmpty() },
        )
        _state.update { s ->
            val peers = (s.peers.filterNot { it.address == address } + row).sortedByDescending { it.rssi }.take(32)
            s.copy(
                peers = peers,
                phase = if (s.phase == NearbyConnectionPhase.Scanning) NearbyConnectionPhase.DevicesFound else s.phase,
                lastRssi = if (s.connectedAddress == address) result.rssi else s.lastRssi,
            )
        }
        // Only the side with the smaller node id dials, so a pair of phones gets one link.
        if (peerId.isNotBlank() && localId.isNotBlank() && localId < peerId && !hasLinkTo(address, peerId) &&
            linkCount() < NearbyRelayLimits.MAX_CONNECTIONS
        ) {
            connect(address)
        }
    }

    /**
     * Skips dialling when we already have a client link, an inbound link from that address, or a
     * ready peer with that node id over any address.
     */
    private fun hasLinkTo(address: String, peerId: String): Boolean =
        isMirrorOfCentral(address) || activeServerPeerDevices.containsKey(address) ||
            meshPeers[peerId.lowercase()]?.ready == true

    // ---- connections ----------------------------------------------------------------------------

    suspend fun connectTo(address: String) {
        // A manual connect is refused while Nearby is off, with a notice on `events`.
        if (!_state.value.enabled) {
            emitEvent("Nearby is off")
            return
        }
        // Remembered before the mirror check, so `reconnect` targets it even when we are already
        // linked.
        lastConnectAddress = address
        // Already dialled by us, so nothing more to do.
        if (isMirrorOfCentral(address)) return
        connect(address)
    }

    fun reconnect() {
        // Prefers the last manual target, then the primary; with neither, it only restarts
        // discovery.
        val address = lastConnectAddress ?: primaryAddress
        if (address == null) {
            ensureMeshDiscovery()
            return
        }
        disconnectPeer()
        scope.launch {
            // A short pause between tearing the link down and dialling again.
            delay(300)
            connectTo(address)
        }
    }

    /** Closes the primary link; the mesh keeps the others. */
    fun disconnectPeer() {
        // Only the primary link is touched; with no primary this does nothing.
        val address = primaryAddress ?: return
        primaryOutbound?.takeIf { it.address == address }?.let { link ->
            runCatching { link.gatt.disconnect() }
            runCatching { link.gatt.close() }
            primaryOutbound = null
        }
        // Covers a primary that is one of our extra client links: it is disconnected, then closed
        // and forgotten by `removeExtraOutbound`.
        extraOutbound[address]?.let { link -> runCatching { link.gatt.disconnect() } }
        removeExtraOutbound(address)
        // Covers a primary that is an inbound central: its connection is cancelled on the server.
        activeServerPeerDevices.remove(address)?.let { d -> runCatching { gattServer?.cancelConnection(d) } }
        // Cleans up and may promote another ready link, since the disconnect callbacks may be
        // skipped after `close`.
        onLinkGone(address)
    }

    private fun connect(address: String) {
        val adapter = manager?.adapter ?: return
        // `getRemoteDevice` throws on a malformed address; that is swallowed and nothing happens.
        val device = runCatching { adapter.getRemoteDevice(address) }.getOrNull() ?: return
        _state.update { it.copy(phase = NearbyConnectionPhase.Connecting, statusMessage = "CONNECTING") }
        // The first link of a session is the primary one; later ones join the mesh as secondary.
        if (primaryOutbound == null && primaryAddress == null) {
            val gatt = runCatching {
                // `autoConnect` false asks for a direct connection now rather than a background
                // wait.
                device.connectGatt(appContext, false, clientCallback, BluetoothDevice.TRANSPORT_LE)
            }.getOrNull() ?: return fail("connect failed ${address.takeLast(5)}")
            primaryOutbound = OutboundLink(address, gatt)
            primaryAddress = address
            asCentral = true
        } else {
            val gatt = runCatching {
                device.connectGatt(appContext, false, SecondaryGattCallback(this, address), BluetoothDevice.TRANSPORT_LE)
            }.getOrNull() ?: return fail("connect failed ${address.takeLast(5)}")
            // Secondary links get a `SecondaryGattCallback` bound to this address instead of
            // `clientCallback`.
            extraOutbound[address] = OutboundLink(address, gatt)
        }
        // Counts the new link, so scanning stops once the limit is reached.
        ensureMeshDiscovery()
    }

    internal fun removeExtraOutbound(address: String) {
        // The link is closed and its queue cleared under its lock, so a running pump sees an empty
        // queue.
        extraOutbound.remove(address)?.let { link ->
            runCatching { link.gatt.close() }
            synchronized(link.writeLock) { link.writeQueue.clear() }
        }
        // The link's session is dropped even when no extra link was stored under the address.
        linkCrypto.remove(address)
    }

    internal fun removeMeshPeerByAddress(address: String) {
        // Matches addresses case-insensitively and removes every peer last seen there, from both
        // `meshPeers` and the routing table.
        meshPeers.values.filter { it.address.equals(address, ignoreCase = true) }.forEach { peer ->
            meshPeers.remove(peer.deviceId.lowercase())
            mesh.removeNeighbor(peer.deviceId)
        }
        publishMesh()
    }

    /** Forgets everything tied to a closed link and promotes another ready link to primary. */
    private fun onLinkGone(address: String) {
        helloSentServer.remove(address)
        serverMtu.remove(address)
        removeMeshPeerByAddress(address)
        // A non-primary link only loses its own session.
        if (address != primaryAddress) {
            linkCrypto.remove(address)
            return
        }
        // The primary session is reset before a replacement is chosen.
        sessionCrypto.resetSession()
        helloSentThisLink = false
        cccdEnabledThisLink = false
        // Picks any ready peer; `ConcurrentHashMap` gives no defined order, so which one is picked
        // is not fixed.
        val next = meshPeers.values.firstOrNull { it.ready }
        if (next != null) {
            primaryAddress = next.address
            asCentral = extraOutbound.containsKey(next.address)
            // Reuses the promoted link's established session so it keeps working; without one, a
            // fresh session waits for HELLO.
            sessionCrypto = linkCrypto.remove(next.address) ?: NearbySessionCrypto()
            setConnectedPeer(next)
        } else {
            primaryAddress = null
            asCentral = false
            clearConnectedPeer()
        }
        // A freed slot may restart scanning.
        ensureMeshDiscovery()
    }

    /** Inbound server connections from a device we dialled ourselves are our own link seen twice. */
    internal fun isMirrorOfCentral(address: String): Boolean =
        primaryOutbound?.address.equals(address, ignoreCase = true) ||
            extraOutbound.keys.any { it.equals(address, ignoreCase = true) }

    internal fun meshPeerByAddress(address: String): MeshPeer? =
        meshPeers.values.firstOrNull { it.address.equals(address, ignoreCase = true) }

    internal fun anyMeshReady(): Boolean = meshPeers.values.any { it.ready }

    fun isMeshPeerReady(deviceId: String): Boolean = meshPeers[deviceId.trim().lowercase()]?.ready == true

    /** Waits up to 3 s for an MTU large enough for HELLO. */
    internal suspend fun awaitUsableMtu(): Boolean {
        // Thirty checks, 100 ms apart, give about 3 s; the last check follows the final delay.
        repeat(30) {
            if (negotiatedMtu >= MIN_USABLE_MTU) return true
            delay(100)
        }
        return negotiatedMtu >= MIN_USABLE_MTU
    }

    internal fun scheduleCentralHelloFallback(delayMs: Long) {
        scope.launch { CentralHelloFallbackTask(delayMs, this@NearbyBleEngine).run() }
    }

    private val clientCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            val address = gatt?.device?.address ?: return
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    Log.i(TAG, "GATT connected ${address.takeLast(5)} status=$status")
                    // The first client link to connect becomes primary, unless a primary already
                    // exists.
                    primaryAddress = primaryAddress ?: address
                    asCentral = primaryAddress == address
                    helloSentThisLink = false
                    // Reset to the default until `onMtuChanged` reports the exchange.
                    negotiatedMtu = 23
                    primaryOutbound?.apply {
                        mtu = 23
                        servicesDiscovered = false
                    }
                    _state.update {
                        it.copy(phase = NearbyConnectionPhase.Handshake, statusMessage = "HANDSHAKE", connectedAddress = address)
                    }
                    // Asks for 517, the largest ATT MTU; the peer's answer arrives in
                    // `onMtuChanged`.
                    runCatching { gatt.requestMtu(517) }
                    // Discovery is also driven from here; `onMtuChanged` starts it only while
                    // `servicesDiscovered` is still false.
                    scope.launch { forceDiscoverServices(gatt) }
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    Log.i(TAG, "GATT disconnected ${address.takeLast(5)} status=$status")
                    // The handle is closed and cleanup runs, with promotion in `onLinkGone` when
                    // this was primary.
                    runCatching { gatt.close() }
                    if (primaryOutbound?.address == address) primaryOutbound = null
                    onLinkGone(address)
                }
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
            // Only a successful exchange above the default is stored; otherwise the link stays at
            // 23.
            if (status == BluetoothGatt.GATT_SUCCESS && mtu > 23) {
                negotiatedMtu = mtu
                primaryOutbound?.mtu = mtu
            }
            Log.i(TAG, "primary MTU=$mtu status=$status")
            val link = primaryOutbound ?: return
            // Starts discovery once after the MTU exchange; the flag keeps later MTU callbacks
            // from starting it again.
            if (!link.servicesDiscovered) {
                link.servicesDiscovered = true
                runCatching { gatt?.discoverServices() }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            val link = primaryOutbound
            val service = gatt?.getService(NearbyBleUuids.SERVICE)
            // A failed or foreign service disconnects the link; the disconnect callback then
            // cleans up.
            if (status != BluetoothGatt.GATT_SUCCESS || link == null || service == null) {
                fail("Nearby service missing status=$status")
                runCatching { gatt?.disconnect() }
                return
            }
            link.servicesDiscovered = true
            // The peer's RX is where we write, and its TX is where it notifies us.
            link.rx = service.getCharacteristic(NearbyBleUuids.RX_WRITE)
            link.tx = service.getCharacteristic(NearbyBleUuids.TX_NOTIFY)
            val tx = link.tx ?: return fail("Nearby TX missing")
            // This only enables local delivery; the peer starts notifying after its CCCD is
            // written.
            gatt.setCharacteristicNotification(tx, true)
            val cccd = tx.getDescriptor(NearbyBleUuids.CCCD)
            if (cccd != null) {
                // With a CCCD present the subscription write is delayed. Without one, a HELLO
                // fallback fires after 400 ms.
                scope.launch { enableNotificationsAfterDelay(cccd, gatt) }
            } else {
                scheduleCentralHelloFallback(400)
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
            // Only CCCD writes matter; on success HELLO waits for a usable MTU.
            if (descriptor?.uuid != NearbyBleUuids.CCCD) return
            Log.i(TAG, "primary CCCD status=$status")
            if (status == BluetoothGatt.GATT_SUCCESS) scope.launch { awaitMtuThenSendHello() }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            val link = primaryOutbound ?: return
            synchronized(link.writeLock) {
                // The finished write is the queue head. It is popped and the in-flight flag
                // cleared; a failure is logged, not retried, and the next write starts.
                link.writeQueue.removeFirstOrNull()
                link.writeInFlight = false
                if (status != BluetoothGatt.GATT_SUCCESS) Log.w(TAG, "primary write failed status=$status")
                if (link.writeQueue.isNotEmpty()) pumpSecondaryWriteLocked(link)
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
            // Pre-API-33 path: the value is read from the characteristic. `viaServer` is false
            // because this is a notification.
            @Suppress("DEPRECATION")
            val data = characteristic?.value ?: return
            handleIncomingBytes(data, false, gatt?.device?.address.orEmpty())
        }

        // API 33 and later pass the value directly.
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            handleIncomingBytes(value, false, gatt.device?.address.orEmpty())
        }
    }

    // ---- GATT server ----------------------------------------------------------------------------

    private fun startServer() {
        // Opened once per enable; `stopAll` nulls it so the next enable reopens it.
        if (gattServer != null) return
        val server = runCatching { manager?.openGattServer(appContext, serverCallback) }.getOrNull()
            ?: return fail("GATT server unavailable")
        // RX takes writes with and without response.
        val rx = BluetoothGattCharacteristic(
            NearbyBleUuids.RX_WRITE,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        // TX is what centrals subscribe to and what we notify through.
        val tx = BluetoothGattCharacteristic(
            NearbyBleUuids.TX_NOTIFY,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_READ,
        )
        // Without this CCCD, centrals could not enable notifications.
        tx.addDescriptor(
            BluetoothGattDescriptor(
                NearbyBleUuids.CCCD,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
            ),
        )
        val service = BluetoothGattService(NearbyBleUuids.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(rx)
        service.addCharacteristic(tx)
        server.addService(service)
        gattServer = server
        serverTx = tx
    }

    private val serverCallback = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice?, status: Int, newState: Int) {
            val address = device?.address ?: return
            // Our own client links show up here too; those are handled by the client callbacks.
            if (isMirrorOfCentral(address)) return
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    Log.i(TAG, "inbound ${address.takeLast(5)} connected")
                    activeServerPeerDevices[address] = device
                    // Resets the shared CCCD flag for the new link until it subscribes.
                    cccdEnabledThisLink = false
                    // An inbound central becomes primary only when there is no primary yet.
                    if (primaryAddress == null) {
                        primaryAddress = address
                        asCentral = false
                        _state.update {
                            it.copy(phase = NearbyConnectionPhase.Handshake, statusMessage = "HANDSHAKE", connectedAddress = address)
                        }
                    }
                    // Replaces any watchdog left for this address; it runs for `CCCD_WATCHDOG_MS`
                    // waiting for a subscription.
                    inboundCccdWatchdogs.remove(address)?.cancel()
                    inboundCccdWatchdogs[address] = scope.launch {
                        InboundCccdWatchdogTask(CCCD_WATCHDOG_MS, this@NearbyBleEngine, address).run()
                    }
                    // A peripheral-side HELLO fallback 2.5 s after connect.
                    scope.launch { PeripheralHelloFallbackTask(2_500, this@NearbyBleEngine).run() }
                    // Counts the new inbound link against the limit.
                    ensureMeshDiscovery()
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    Log.i(TAG, "inbound ${address.takeLast(5)} disconnected")
                    activeServerPeerDevices.remove(address)
                    // The watchdog is cancelled so it cannot act on a closed link.
                    inboundCccdWatchdogs.remove(address)?.cancel()
                    onLinkGone(address)
                }
            }
        }

        override fun onMtuChanged(device: BluetoothDevice?, mtu: Int) {
            val address = device?.address ?: return
            // Stored per device for the size check in `enqueueNotify`.
            serverMtu[address] = mtu
            // `awaitUsableMtu` reads `negotiatedMtu`, so it is updated for the primary or whenever
            // we are not central.
            if (address == primaryAddress || !asCentral) negotiatedMtu = mtu
            scope.launch { mtuChangedHello(device, mtu) }
        }

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice?,
            requestId: Int,
            descriptor: BluetoothGattDescriptor?,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?,
        ) {
            // Answered before any check, so every descriptor write is acknowledged.
            if (responseNeeded) {
                runCatching { gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value) }
            }
            if (descriptor?.uuid != NearbyBleUuids.CCCD || device == null) return
            // Only the exact enable-notification value counts; an indication value or a disable
            // reads as false.
            val enabled = value?.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == true
            Log.i(TAG, "inbound ${device.address.takeLast(5)} CCCD enabled=$enabled")
            if (!enabled) return
            // A subscription arrived, so the watchdog is no longer needed.
            inboundCccdWatchdogs.remove(device.address)?.cancel()
            cccdEnabledThisLink = true
            scope.launch { cccdHelloDecision(device) }
        }

        override fun onDescriptorReadRequest(
            device: BluetoothDevice?,
            requestId: Int,
            offset: Int,
            descriptor: BluetoothGattDescriptor?,
        ) {
            // Reports the shared flag, not a per-device value.
            runCatching {
                gattServer?.sendResponse(
                    device, requestId, BluetoothGatt.GATT_SUCCESS, 0,
                    if (cccdEnabledThisLink) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    else BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE,
                )
            }
        }

        override fun onCharacteristicReadRequest(
            device: BluetoothDevice?,
            requestId: Int,
            offset: Int,
            characteristic: BluetoothGattCharacteristic?,
        ) {
            // Characteristic reads always return empty bytes.
            runCatching { gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, ByteArray(0)) }
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice?,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic?,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?,
        ) {
            if (responseNeeded) {
                // Acknowledged first; then only non-null writes to RX from a known device are
                // processed.
                runCatching { gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null) }
            }
            if (characteristic?.uuid != NearbyBleUuids.RX_WRITE || device == null || value == null) return
            handleIncomingBytes(value, true, device.address)
        }

        override fun onNotificationSent(device: BluetoothDevice?, status: Int) {
            synchronized(notifyLock) {
                // The finished notification is the head; it is popped and the next one started. A
                // failure is logged, not retried.
                notifyQueue.removeFirstOrNull()
                notifyInFlight = false
                if (status != BluetoothGatt.GATT_SUCCESS) Log.w(TAG, "notify failed status=$status")
                pumpNotifyLocked()
            }
        }
    }

    // ---- writing frames -------------------------------------------------------------------------

    private fun writeToAddress(address: String, bytes: ByteArray): Boolean {
        // The primary address is matched case-insensitively and extra links by exact key. Inbound
        // centrals get notifications; with no link the call returns false.
        primaryOutbound?.takeIf { it.address.equals(address, ignoreCase = true) }?.let { return enqueueWrite(it, bytes) }
        extraOutbound[address]?.let { return enqueueWrite(it, bytes) }
        activeServerPeerDevices[address]?.let { return enqueueNotify(it, bytes) }
        return false
    }

    private fun enqueueWrite(link: OutboundLink, bytes: ByteArray): Boolean {
        // Refused before discovery or above 512 bytes. The write MTU itself is not checked here.
        if (link.rx == null || bytes.size > MAX_ATTRIBUTE_BYTES) return false
        synchronized(link.writeLock) {
            link.writeQueue.addLast(bytes)
            // Starts at once only when idle; otherwise the completion callback picks it up.
            if (!link.writeInFlight) pumpSecondaryWriteLocked(link)
        }
        return true
    }

    /** Starts the queue head; a busy stack is retried 40 ms later. Call with writeLock held. */
    internal fun pumpSecondaryWriteLocked(link: OutboundLink) {
        // A link that was replaced or removed drops its queue instead of writing through a dead
        // handle.
        if (link !== primaryOutbound && extraOutbound[link.address] !== link) {
            link.writeQueue.clear()
            return
        }
        val rx = link.rx ?: return
        val next = link.writeQueue.firstOrNull() ?: return
        val ok = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33 and later return a status code rather than a boolean.
                link.gatt.writeCharacteristic(rx, next, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) ==
                    BluetoothStatusCodes.SUCCESS
            } else {
                @Suppress("DEPRECATION")
                rx.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                @Suppress("DEPRECATION")
                rx.value = next
                @Suppress("DEPRECATION")
                link.gatt.writeCharacteristic(rx)
            }
        }.getOrDefault(false)
        if (ok) {
            // Now waits for `onCharacteristicWrite` before the next write.
            link.writeInFlight = true
        } else {
            // The head stays queued for a delayed retry. `writeInFlight` stays false, so a new
            // `enqueueWrite` may also pump it.
            scope.launch { pumpSecondaryWriteDelay(link) }
        }
    }

    private fun enqueueNotify(device: BluetoothDevice, bytes: ByteArray): Boolean {
        if (gattServer == null || serverTx == null) return false
        // Unknown devices are taken at MTU 23. Notifications carry MTU minus 3 header bytes, so
        // MTU 185 allows 182 bytes.
        val mtu = serverMtu[device.address] ?: 23
        if (bytes.size > mtu - 3) {
            Log.w(TAG, "frame ${bytes.size}B over MTU $mtu for ${device.address.takeLast(5)}")
            return false
        }
        synchronized(notifyLock) {
            notifyQueue.addLast(device to bytes)
            if (!notifyInFlight) pumpNotifyLocked()
        }
        return true
    }

    /** Sends the head notification; refused ones are dropped so the queue keeps moving. */
    private fun pumpNotifyLocked() {
        val server = gattServer ?: return
        val tx = serverTx ?: return
        // Loops so a refused head is dropped and the next one tried; it returns on success or when
        // the queue is empty.
        while (true) {
            val (device, bytes) = notifyQueue.firstOrNull() ?: return
            val ok = runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // `false` means a notification, not an indication, so no confirmation is
                    // awaited.
                    server.notifyCharacteristicChanged(device, tx, false, bytes) == BluetoothStatusCodes.SUCCESS
                } else {
                    @Suppress("DEPRECATION")
                    tx.value = bytes
                    @Suppress("DEPRECATION")
                    server.notifyCharacteristicChanged(device, tx, false)
                }
            }.getOrDefault(false)
            if (ok) {
                notifyInFlight = true
                return
            }
            Log.w(TAG, "notify refused ${device.address.takeLast(5)}")
            notifyQueue.removeFirst()
        }
    }

    /**
     * `localId` goes in as the sender id, which receivers use as our node id.
     */
    private fun frame(type: Byte, messageId: String, payload: ByteArray): ByteArray =
        FcBleProtocol.encode(FcBleProtocol.encodeControl(type, localId, messageId, payload))

    private fun writeToPeer(deviceId: String, bytes: ByteArray): Boolean {
        // Only ready peers, looked up by lowercased node id.
        val peer = meshPeers[deviceId.trim().lowercase()]?.takeIf { it.ready } ?: return false
        return writeToAddress(peer.address, bytes)
    }

    /**
     * Each control packet gets a fresh random message id.
     */
    fun sendControlPacket(type: Byte, payload: ByteArray, toDeviceId: String): Boolean =
        writeToPeer(toDeviceId, frame(type, UUID.randomUUID().toString(), payload))

    // ---- HELLO ------------------------------------------------------------------------------------

    private fun cryptoFor(address: String): NearbySessionCrypto =
        if (primaryAddress == null || address.equals(primaryAddress, ignoreCase = true)) {
            sessionCrypto
        } else {
            // Other links get a session created on first use.
            linkCrypto.getOrPut(address) { NearbySessionCrypto() }
        }

    private fun helloPayload(crypto: NearbySessionCrypto): ByteArray {
        val s = _state.value
        val identity = identityStore.getOrCreate()
        return crypto.buildHelloPayload(
            displayName = s.localDisplayName,
            username = s.localUsername,
            userHash = s.localUserHash,
            relayAdvertised = s.relayAdvertised,
            internetAdvertised = internetAdvertised,
            identityPublicKeyB64 = identity.publicKeyB64,
            peerGossip = peerKeys.recentForGossip(1)
                .filter { it.identityKeyB64.isNotBlank() }
                .map { it.deviceId to it.identityKeyB64 },
            routeHints = mesh.gossipHints(3).map {
                NearbySessionCrypto.RouteHint(it.destNodeId, it.hopCount, it.viaInternetGateway, it.userHash)
            },
            profileVersion = profileVersion,
            avatarHash = avatarHash,
            profileVisibility = profileVisibility,
        )
    }

    private fun sendHelloTo(address: String, reply: Boolean): Boolean {
        // No HELLO before `setEnabled` has set `localId`.
        if (localId.isBlank()) return false
        // A reply goes out as HELLO_ACK, which the receiver does not answer again.
        val type = if (reply) FcBleProtocol.TYPE_HELLO_ACK else FcBleProtocol.TYPE_HELLO
        val ok = writeToAddress(address, frame(type, UUID.randomUUID().toString(), helloPayload(cryptoFor(address))))
        Log.i(TAG, "HELLO${if (reply) " reply" else ""} → ${address.takeLast(5)} ok=$ok")
        if (ok) {
            // Records per link kind that HELLO went out; `helloSentOn` reads these flags.
            if (address == primaryAddress) helloSentThisLink = true
            extraOutbound[address]?.helloSent = true
            if (activeServerPeerDevices.containsKey(address)) helloSentServer.add(address)
        }
        return ok
    }

    /** HELLO on [target] (an inbound central) or, without one, on the primary link. */
    internal fun sendHello(target: BluetoothDevice? = null, reply: Boolean = false) {
        // With no target and no primary this does nothing.
        val address = target?.address ?: primaryAddress ?: return
        sendHelloTo(address, reply)
    }

    internal fun sendHelloOnOutbound(link: OutboundLink) {
        // A link that is no longer registered is ignored.
        if (extraOutbound[link.address] !== link && primaryOutbound !== link) return
        sendHelloTo(link.address, reply = false)
    }

    private fun helloSentOn(address: String): Boolean =
        (address == primaryAddress && helloSentThisLink) || extraOutbound[address]?.helloSent == true ||
            helloSentServer.contains(address)

    private fun announceHelloToReadyPeers() {
        // Sent as HELLO_ACK so ready peers update their view without replying.
        meshPeers.values.filter { it.ready }.forEach { sendHelloTo(it.address, reply = true) }
    }

    // ---- inbound frames ---------------------------------------------------------------------------

    /** Entry for every frame: [viaServer] is true for writes to our server, false for notifications. */
    internal fun handleIncomingBytes(data: ByteArray, viaServer: Boolean, address: String) {
        // Undecodable frames are logged and dropped.
        val packet = FcBleProtocol.decode(data) ?: run {
            Log.w(TAG, "bad frame ${data.size}B from ${address.takeLast(5)}")
            return
        }
        if (packet.shouldDrop()) return
        // Drops frames without a sender, and our own frames coming back.
        if (packet.senderDeviceId.isBlank() || packet.senderDeviceId.equals(localId, ignoreCase = true)) return
        // Any accepted frame counts as activity for `pruneIfIdle`.
        _state.update { it.copy(lastActivityMs = System.currentTimeMillis()) }
        when (packet.packetType.toByte()) {
            FcBleProtocol.TYPE_HELLO, FcBleProtocol.TYPE_HELLO_ACK -> onHello(packet, address, viaServer)
            else -> {
                // Non-HELLO frames need a ready peer for the sender id; the link they arrived on
                // is not checked against the peer's address.
                val peer = meshPeers[packet.senderDeviceId.lowercase()]?.takeIf { it.ready } ?: run {
                    Log.w(TAG, "frame type=${packet.packetType} before HELLO from ${address.takeLast(5)}")
                    return
                }
                onPeerFrame(packet, peer, address)
            }
        }
    }

    private fun onPeerFrame(packet: FcBleProtocol.Packet, peer: MeshPeer, address: String) {
        when (packet.packetType.toByte()) {
            FcBleProtocol.TYPE_MESSAGE, FcBleProtocol.TYPE_DATA -> onMessage(packet, peer, address)
            FcBleProtocol.TYPE_MESSAGE_ACK -> onMessageAck(packet.messageId, FcBleProtocol.parseAckStatus(packet.payload))
            FcBleProtocol.TYPE_RELAY -> onRelay(packet, peer)
            FcBleProtocol.TYPE_RELAY_ACK -> onRelayAck(packet)
            FcBleProtocol.TYPE_ROUTE_ADVERTISE -> onRouteAdvertise(packet.payload, peer)
            FcBleProtocol.TYPE_PING ->
                writeToAddress(address, frame(FcBleProtocol.TYPE_PONG, packet.messageId, ByteArray(0)))
            // A PONG refreshes the neighbour entry in the routing table.
            FcBleProtocol.TYPE_PONG -> upsertNeighbor(peer)
            FcBleProtocol.TYPE_PROFILE_META -> profileExchange?.onProfileMeta(peer.deviceId, packet.payload)
            FcBleProtocol.TYPE_PROFILE_REQUEST -> profileExchange?.onProfileRequest(peer.deviceId, packet.payload)
            FcBleProtocol.TYPE_PROFILE_CHUNK ->
                profileExchange?.onProfileChunk(peer.deviceId, packet.payload, peer.userHash)
            else -> Log.w(TAG, "unknown frame type=${packet.packetType}")
        }
    }

    private fun onHello(packet: FcBleProtocol.Packet, address: String, viaServer: Boolean) {
        val crypto = cryptoFor(address)
        // The payload is parsed with the session bound to this link's address.
        val info = crypto.parseHelloPayload(packet.payload) ?: run {
            Log.w(TAG, "HELLO unreadable from ${address.takeLast(5)}")
            return
        }
        val peerId = packet.senderDeviceId.trim()
        // If key agreement fails, the peer is not registered and stays unable to send frames.
        if (!crypto.establishWithPeer(localId, peerId, info.publicKey)) return
        // Created on the first HELLO; later HELLOs refresh its fields and address.
        val peer = meshPeers.getOrPut(peerId.lowercase()) { MeshPeer(peerId, address) }
        val wasReady = peer.ready
        peer.address = address
        peer.name = info.displayName
        peer.username = info.username
        peer.userHash = info.userHash
        peer.identityKeyB64 = info.identityPublicKeyB64
        peer.capabilities = info.capabilities
        peer.protocol = info.protocolName
        peer.hasInternet = info.internetAdvertised
        peer.ready = true
        Log.i(TAG, "HELLO from $peerId via ${if (viaServer) "server" else "client"} ${address.takeLast(5)}")
        // The peer's own key is always stored. Gossiped keys only fill ids with no key yet and
        // never overwrite.
        peerKeys.put(peerId, info.identityPublicKeyB64, info.displayName, info.username, info.userHash)
        for ((id, ik) in info.peerGossip) {
            if (peerKeys.get(id)?.identityKeyB64.isNullOrBlank()) peerKeys.put(id, ik)
        }
        upsertNeighbor(peer)
        // Route hints are stored as reachable through this peer.
        info.routeHints.forEach { mesh.ingestRemoteHint(peerId, it.nodeId, it.hops, it.internetGateway, it.userHash) }
        // The UI's connected peer follows the primary link only.
        if (address == primaryAddress) setConnectedPeer(peer)
        // A plain HELLO is answered once per link unless ours already went out. HELLO_ACK is never
        // answered, so the exchange ends after two frames.
        if (packet.packetType.toByte() == FcBleProtocol.TYPE_HELLO && !helloSentOn(address)) {
            sendHelloTo(address, reply = true)
        }
        publishMesh()
        // On first readiness only: a notice, a `peerReady` signal, our profile meta and a route
        // advertisement.
        if (!wasReady) {
            emitEvent("Nearby: ${info.displayName.ifBlank { peerId }} connected")
            _peerReady.tryEmit(peerId)
            sendProfileMeta(peerId)
            advertiseRoutes()
        }
    }

    private fun upsertNeighbor(peer: MeshPeer) = mesh.upsertNeighbor(
        NearbyNeighborInfo(
            nodeId = peer.deviceId,
            address = peer.address,
            userHash = peer.userHash,
            displayName = peer.name,
            rssi = peer.rssi,
            internetAvailable = peer.hasInternet,
            linkReady = peer.ready,
        ),
    )

    private fun setConnectedPeer(peer: MeshPeer) = _state.update {
        it.copy(
            phase = NearbyConnectionPhase.Ready,
            statusMessage = "READY",
            connectedPeerId = peer.deviceId,
            connectedPeerName = peer.name,
            connectedPeerUsername = peer.username,
            connectedPeerUserHash = peer.userHash,
            connectedPeerIdentityKeyB64 = peer.identityKeyB64,
            connectedPeerCapabilities = peer.capabilities,
            connectedPeerProtocol = peer.protocol,
            connectedAddress = peer.address,
            handshakeOk = true,
            sessionEncrypted = sessionCrypto.isReady(),
            error = null,
        )
    }

    private fun clearConnectedPeer() = _state.update {
        it.copy(
            phase = when {
                !it.enabled -> NearbyConnectionPhase.Off
                it.peers.isNotEmpty() -> NearbyConnectionPhase.DevicesFound
                else -> NearbyConnectionPhase.Scanning
            },
            statusMessage = if (it.enabled) "DISCONNECTED" else "OFF",
            connectedPeerId = null,
            connectedPeerName = null,
            connectedPeerUsername = null,
            connectedPeerUserHash = null,
            connectedPeerIdentityKeyB64 = null,
            connectedPeerCapabilities = emptySet(),
            connectedPeerProtocol = "",
            connectedAddress = null,
            handshakeOk = false,
            sessionEncrypted = false,
        )
    }

    private fun sendProfileMeta(peerId: String) {
        val exchange = profileExchange ?: return
        val s = _state.value
        // The user hash keys the profile; without one, the node id stands in.
        val meta = exchange.buildMetaJson(s.localUserHash.ifBlank { localId }, s.localDisplayName, s.localUsername)
        sendControlPacket(FcBleProtocol.TYPE_PROFILE_META, meta, peerId)
    }

    private fun advertiseRoutes() {
        val hints = JSONArray()
        mesh.gossipHints(3).forEach {
            // Compact keys: "id" is the destination, "hp" the hops, "ig" 1 or 0 for a gateway
            // route, "uh" the user hash. For example {"id":"n2","hp":2,"ig":0,"uh":""}.
            hints.put(
                JSONObject().put("id", it.destNodeId).put("hp", it.hopCount)
                    .put("ig", if (it.viaInternetGateway) 1 else 0).put("uh", it.userHash),
            )
        }
        // With nothing to share, no frame goes out.
        if (hints.length() == 0) return
        val payload = hints.toString().toByteArray(Charsets.UTF_8)
        meshPeers.values.filter { it.ready }.forEach {
            sendControlPacket(FcBleProtocol.TYPE_ROUTE_ADVERTISE, payload, it.deviceId)
        }
    }

    private fun onRouteAdvertise(payload: ByteArray, peer: MeshPeer) {
        val arr = runCatching { JSONArray(String(payload, Charsets.UTF_8)) }.getOrNull() ?: return
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val dest = o.optString("id").trim()
            // Hints naming ourselves are skipped.
            if (dest.equals(localId, ignoreCase = true)) continue
            // A missing "hp" counts as one hop; "ig" counts only when it is exactly 1.
            mesh.ingestRemoteHint(peer.deviceId, dest, o.optInt("hp", 1), o.optInt("ig") == 1, o.optString("uh"))
        }
        publishMesh()
    }

    // ---- messages and acks ----------------------------------------------------------------------

    private fun rememberAckRoute(messageId: String, fromDeviceId: String) =
        synchronized(ackRoute) { ackRoute[messageId] = fromDeviceId }

    /**
     * Null when the message was never seen or has been evicted.
     */
    private fun ackRouteFor(messageId: String): String? = synchronized(ackRoute) { ackRoute[messageId] }

    /** MESSAGE carries text; DATA carries a [TransportPacket] as JSON. Both are session-encrypted. */
    private fun onMessage(packet: FcBleProtocol.Packet, peer: MeshPeer, address: String) {
        // Decrypted with the session of the link it arrived on; a failure drops the frame without
        // an ack.
        val plain = cryptoFor(address).decrypt(packet.messageId, packet.payload) ?: run {
            Log.w(TAG, "decrypt failed id=${packet.messageId.take(8)}")
            return
        }
        val text = if (packet.packetType.toByte() == FcBleProtocol.TYPE_DATA) {
            // For DATA only the base64 "p" field becomes the text; malformed JSON or base64 drops
            // the frame silently.
            val json = runCatching { JSONObject(String(plain, Charsets.UTF_8)) }.getOrNull() ?: return
            val body = runCatching { android.util.Base64.decode(json.optString("p"), android.util.Base64.NO_WRAP) }
                .getOrNull() ?: return
            String(body, Charsets.UTF_8)
        } else {
            String(plain, Charsets.UTF_8)
        }
        // The route is recorded before the ack so the ack follows it back.
        rememberAckRoute(packet.messageId, peer.deviceId)
        // Keyed by sender and id. A duplicate is still acked, with ACK_DUPLICATE, and is emitted
        // flagged but not added to the chat again.
        val duplicate = seen.rememberOrDuplicate("${peer.deviceId}|${packet.messageId}")
        sendMessageAck(packet.messageId, if (duplicate) FcBleProtocol.ACK_DUPLICATE else FcBleProtocol.ACK_RECEIVED)
        val event = NearbyInboundEvent(
            messageId = packet.messageId,
            text = text,
            senderUserHash = peer.userHash,
            senderEphemeralId = peer.deviceId,
            timestampMs = packet.timestampMs,
            encrypted = true,
            duplicate = duplicate,
        )
        if (duplicate) _inbound.tryEmit(event) else emitInboundBridge(event)
    }

    /**
     * Shows an inbound message in the live chat and hands it to [inbound] collectors; with the chat
     * closed it counts as unread and raises the invite banner.
     */
    fun emitInboundBridge(event: NearbyInboundEvent) {
        _state.update { s ->
            val line = NearbyChatLine(event.messageId, event.text, false, true, false, event.timestampMs, event.encrypted)
            s.copy(
                messages = (s.messages.filterNot { it.messageId == event.messageId } + line).takeLast(MAX_LINES),
                messagesReceived = s.messagesReceived + 1,
                unreadCount = if (s.chatOpen) s.unreadCount else s.unreadCount + 1,
                invitePending = s.invitePending || !s.chatOpen,
                lastActivityMs = System.currentTimeMillis(),
            )
        }
        _inbound.tryEmit(event)
    }

    private fun onMessageAck(messageId: String, status: String) {
        // Stops the timeout for this message.
        pendingAcks.remove(messageId)?.cancel()
        _state.update { s ->
            s.copy(
                messages = s.messages.map { if (it.messageId == messageId) it.copy(delivered = true, failed = false) else it },
                acksReceived = s.acksReceived + 1,
            )
        }
        _acks.tryEmit(NearbyAckEvent(messageId, status))
    }

    /** MESSAGE_ACK back to whoever handed us [messageId] (the primary peer when unknown). */
    fun sendMessageAck(messageId: String, status: String): Boolean {
        // Falls back to the connected peer; returns false with neither.
        val to = ackRouteFor(messageId) ?: _state.value.connectedPeerId ?: return false
        return writeToPeer(to, frame(FcBleProtocol.TYPE_MESSAGE_ACK, messageId, FcBleProtocol.encodeAckPayload(status)))
    }

    /**
     * RELAY_ACK for [messageId]. With [towardDeviceId] it travels the mesh to that node; without,
     * it goes back to the neighbour that handed us the message.
     */
    fun sendRelayAck(messageId: String, status: String, towardDeviceId: String? = null): Boolean {
        val toward = towardDeviceId?.trim().orEmpty()
        // An ack addressed to ourselves is not sent.
        if (toward.equals(localId, ignoreCase = true)) return false
        // Each ack key is sent once. It is marked seen before a route is found, so a failed send
        // is not retried with the same key.
        if (ackSeen.rememberOrDuplicate("$messageId|$status|$toward")) return false
        val next = when {
            // Without a target the ack goes back to whoever handed us the message. With one, it
            // takes the mesh route, falling back to that same neighbour.
            toward.isEmpty() -> ackRouteFor(messageId) ?: _state.value.connectedPeerId
            else -> resolveNextHop(toward, allowGateway = true) ?: ackRouteFor(messageId)
        } ?: return false
        // The payload is {"s":status}, plus "d":target when one is given.
        val payload = JSONObject().put("s", status).apply { if (toward.isNotEmpty()) put("d", toward) }
        return writeToPeer(next, frame(FcBleProtocol.TYPE_RELAY_ACK, messageId, payload.toString().toByteArray(Charsets.UTF_8)))
    }

    private fun onRelayAck(packet: FcBleProtocol.Packet) {
        val status = FcBleProtocol.parseAckStatus(packet.payload)
        // A payload that is not JSON gives an empty target.
        val toward = runCatching { JSONObject(String(packet.payload, Charsets.UTF_8)).optString("d") }.getOrDefault("")
        // Emitted locally even when the ack is forwarded on.
        _relayAcks.tryEmit(NearbyAckEvent(packet.messageId, status))
        // Forwarded toward its target unless we are that target.
        if (toward.isNotBlank() && !toward.equals(localId, ignoreCase = true)) {
            sendRelayAck(packet.messageId, status, toward)
        }
    }

    private fun onRelay(packet: FcBleProtocol.Packet, peer: MeshPeer) {
        val env = runCatching { NearbyRelayEnvelope.fromJson(JSONObject(String(packet.payload, Charsets.UTF_8))) }
            .getOrNull() ?: return
        // Recorded so our own ack for this envelope goes back to this neighbour.
        rememberAckRoute(env.messageId, peer.deviceId)
        // An empty envelope with a status is a delivery confirmation travelling back to the source.
        if (env.encryptedPayloadB64.isBlank() && env.relayStatus.isNotBlank()) {
            // A confirmation addressed to us is emitted. Otherwise it travels one more hop, but
            // only within `maxHops`, before expiry, and once per relay id.
            if (env.destinationDeviceId.equals(localId, ignoreCase = true)) {
                _relayAcks.tryEmit(NearbyAckEvent(env.messageId, env.relayStatus))
            } else if (env.hopCount < env.maxHops && System.currentTimeMillis() < env.expiresAtMs &&
                !mesh.rememberOrDuplicate("ack:${env.relayId}")
            ) {
                sendRelayData(env.copy(hopCount = env.hopCount + 1))
            }
            return
        }
        // Envelopes with a payload are handed to `relayInbound` collectors along with the
        // neighbour that sent them.
        _relayInbound.tryEmit(NearbyRelayInboundEvent(env, peer.deviceId))
    }

    // ---- sending ---------------------------------------------------------------------------------

    suspend fun sendText(
        text: String,
        messageId: String? = null,
        destinationDeviceId: String? = null,
    ): TransportSendResult {
        val clean = text.trim()
        if (clean.isEmpty()) return TransportSendResult.PermanentFailure("empty")
        // A blank id gets a random UUID.
        val mid = messageId?.trim()?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString()
        val bytes = clean.toByteArray(Charsets.UTF_8)
        // The size limit applies to the plain UTF-8 bytes, before encryption.
        if (bytes.size > FcBleProtocol.MAX_TEXT_BYTES) return TransportSendResult.PermanentFailure("too_large")
        return sendSealed(FcBleProtocol.TYPE_MESSAGE, mid, bytes, clean, destinationDeviceId)
    }

    suspend fun sendFlowChatPacket(packet: TransportPacket): TransportSendResult {
        val json = JSONObject()
            .put("c", packet.chatHash)
            .put("p", android.util.Base64.encodeToString(packet.payload, android.util.Base64.NO_WRAP))
            .put("m", JSONObject(packet.meta))
        val mid = packet.clientMessageId.ifBlank { UUID.randomUUID().toString() }
        // DATA wraps the chat hash, the base64 payload and meta; the chat line shows the payload
        // as UTF-8 text.
        return sendSealed(FcBleProtocol.TYPE_DATA, mid, json.toString().toByteArray(Charsets.UTF_8),
            String(packet.payload, Charsets.UTF_8), null)
    }

    private fun sendSealed(
        type: Byte,
        messageId: String,
        plain: ByteArray,
        lineText: String,
        destinationDeviceId: String?,
    ): TransportSendResult {
        // With no destination given, the connected peer is used.
        val dest = destinationDeviceId?.trim().orEmpty().ifEmpty { _state.value.connectedPeerId.orEmpty() }
        val peer = meshPeers[dest.lowercase()]?.takeIf { it.ready } ?: return TransportSendResult.TemporaryFailure("no_route")
        // A null result means the link's session is not established yet.
        val sealed = cryptoFor(peer.address).encrypt(messageId, plain)
            ?: return TransportSendResult.TemporaryFailure("handshake_pending")
        // A second size check on the encrypted payload.
        if (sealed.size > FcBleProtocol.MAX_PAYLOAD_BYTES) return TransportSendResult.PermanentFailure("too_large")
        // False when there is no link, RX is undiscovered, or the frame is over the size or MTU
        // limit.
        if (!writeToAddress(peer.address, frame(type, messageId, sealed))) {
            return TransportSendResult.TemporaryFailure("write_failed")
        }
        // The outgoing line appears only after the frame is queued, not yet delivered.
        _state.update { s ->
            val line = NearbyChatLine(messageId, lineText, true, false, false, System.currentTimeMillis(), true)
            s.copy(
                messages = (s.messages.filterNot { it.messageId == messageId } + line).takeLast(MAX_LINES),
                messagesSent = s.messagesSent + 1,
                lastActivityMs = System.currentTimeMillis(),
            )
        }
        pendingAcks.remove(messageId)?.cancel()
        // Replaces any earlier timer for the same id, so a resend restarts the wait.
        pendingAcks[messageId] = scope.launch { awaitAckTimeout(messageId) }
        return TransportSendResult.Accepted
    }

    /** Hands [envelope] to [viaPeerDeviceId], or to the next hop towards its destination. */
    fun sendRelayData(envelope: NearbyRelayEnvelope, viaPeerDeviceId: String? = null): TransportSendResult {
        // An explicit neighbour wins. Otherwise the route to the destination is used, then the
        // best internet gateway. An empty result fails `isMeshPeerReady` as no_route.
        val via = viaPeerDeviceId?.trim().orEmpty().ifEmpty {
            resolveNextHop(envelope.destinationDeviceId, allowGateway = true)
                ?: mesh.bestInternetGatewayNextHop()?.nextHopNodeId.orEmpty()
        }
        if (!isMeshPeerReady(via)) return TransportSendResult.TemporaryFailure("no_route")
        val ok = writeToPeer(via, frame(FcBleProtocol.TYPE_RELAY, envelope.relayId, envelope.toJson().toString().toByteArray(Charsets.UTF_8)))
        if (!ok) return TransportSendResult.TemporaryFailure("write_failed")
        // Only envelopes from other nodes count as forwarded.
        if (!envelope.sourceDeviceId.equals(localId, ignoreCase = true)) {
            _state.update { it.copy(relayForwarded = it.relayForwarded + 1) }
        }
        return TransportSendResult.Accepted
    }

    // ---- routing views ---------------------------------------------------------------------------

    private fun routeInfo(peer: MeshPeer): NearbyDeliveryManager.PeerRouteInfo =
        NearbyDeliveryManager.PeerRouteInfo(
            deviceId = peer.deviceId,
            authenticated = peer.ready,
            relaySupported = FcBleProtocol.CAP_RELAY in peer.capabilities,
            internetGateway = peer.hasInternet,
            identityKeyB64 = peer.identityKeyB64,
            userHash = peer.userHash,
            rssi = peer.rssi,
            hopCount = 1,
        )

    fun connectedRouteInfo(): NearbyDeliveryManager.PeerRouteInfo? =
        _state.value.connectedPeerId?.let { meshPeers[it.lowercase()] }?.takeIf { it.ready }?.let(::routeInfo)

    fun meshPeerRoutes(): List<NearbyDeliveryManager.PeerRouteInfo> =
        meshPeers.values.filter { it.ready }.map(::routeInfo)

    /** A ready neighbour towards [destinationDeviceId]; gateway routes only when [allowGateway]. */
    fun resolveNextHop(destinationDeviceId: String, allowGateway: Boolean): String? {
        val dest = destinationDeviceId.trim()
        if (dest.isEmpty()) return null
        // A directly linked ready peer wins over any table route.
        if (isMeshPeerReady(dest)) return dest
        val route = mesh.routeTo(dest) ?: return null
        // A gateway route is refused unless allowed.
        if (route.viaInternetGateway && !allowGateway) return null
        // The next hop must be ready right now.
        return route.nextHopNodeId.takeIf { isMeshPeerReady(it) }
    }

    fun findMeshPeerDeviceIdByUserHash(userHash: String): String? {
        val hash = userHash.trim()
        if (hash.isEmpty()) return null
        // A directly linked ready peer is preferred over a route learnt from the table.
        meshPeers.values.firstOrNull { it.ready && it.userHash.equals(hash, ignoreCase = true) }?.let { return it.deviceId }
        return mesh.routeToUser(hash)?.destNodeId
    }

    private fun publishMesh() {
        val peers = meshPeers.values.map {
            NearbyMeshPeerUi(it.deviceId, it.name, it.username, it.userHash, it.address, it.ready, it.hasInternet, it.rssi)
        }.sortedWith(PeerDeviceIdComparator())
        _state.update { s ->
            s.copy(
                meshPeers = peers,
                liveLinks = peers.count { it.ready },
                topology = mesh.snapshot(s.enabled, localId, s.localUserHash, internetAdvertised),
            )
        }
    }

    internal fun emitEvent(message: String) {
        Log.i(TAG, message)
        _events.tryEmit(message)
    }

    /**
     * Records the error and notifies, but leaves the phase unchanged.
     */
    private fun fail(message: String) {
        Log.w(TAG, message)
        _state.update { it.copy(error = message) }
        _events.tryEmit(message)
    }

    fun debugSnapshot(): String {
        val s = _state.value
        return buildString {
            appendLine("enabled=${s.enabled} phase=${s.phase} status=${s.statusMessage}")
            appendLine("local=${s.localEphemeralId} app=${appDeviceId.take(8)} asCentral=$asCentral mtu=$negotiatedMtu")
            appendLine("primary=${primaryAddress?.takeLast(5)} peer=${s.connectedPeerId} session=${sessionCrypto.isReady()}")
            appendLine("links out=${extraOutbound.size + if (primaryOutbound != null) 1 else 0} in=${activeServerPeerDevices.size} scanning=$scanning advertising=$advertising")
            appendLine("mesh=${meshPeers.values.joinToString { "${it.deviceId}${if (it.ready) "*" else ""}" }}")
            appendLine("sent=${s.messagesSent} received=${s.messagesReceived} acks=${s.acksReceived} pendingAcks=${pendingAcks.size}")
            append("relay pending=${s.relayPacketsPending} forwarded=${s.relayForwarded} internet=$internetAdvertised")
        }
    }

    companion object {
        private const val TAG = "FlowChatNearby"
        /**
         * HELLO waits for at least this MTU on the primary link.
         */
        internal const val MIN_USABLE_MTU = 180
        /**
         * Largest attribute value a single write may carry.
         */
        private const val MAX_ATTRIBUTE_BYTES = 512
        /**
         * How long an inbound link may go without subscribing before the watchdog acts.
         */
        private const val CCCD_WATCHDOG_MS = 8_000L
        /**
         * Chat lines kept in state.
         */
        private const val MAX_LINES = 200

        @Volatile
        private var instance: NearbyBleEngine? = null

        fun get(context: Context, deviceIdProvider: suspend () -> String): NearbyBleEngine =
            instance ?: synchronized(this) {
                instance ?: NearbyBleEngine(context.applicationContext, deviceIdProvider).also { instance = it }
            }
    }
}
