/*
 * Puts one nearby BLE engine, its mesh relay, internet gateway and profile exchange behind a
 * single process-wide object, mostly by forwarding calls and exposing the engine's state and event
 * flows. Direct messages go through sendNearbyMessage. It picks the recipient device and fills
 * blank peer details, first from the live connected-peer state and then from the peer key store.
 * It then hands the text to the relay manager and passes the relay's pending count back to the
 * engine. sendFlowChatDmText and resolveDeviceIdForUser map a user hash to a device id by checking
 * mesh peers, then the connected peer, then the key store.
 */
package ru.bridelio.flowchat.transport.ble

import android.content.Context
import android.util.Log
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import ru.bridelio.flowchat.data.DeviceIdStore
import ru.bridelio.flowchat.data.nearby.NearbyMessageRepository
import ru.bridelio.flowchat.transport.TransportPacket
import ru.bridelio.flowchat.transport.TransportSendResult

/**
 * Фасад BLE / nearby mesh (движок [NearbyBleEngine] + mesh-relay [NearbyRelayManager]).
 */
class BleExperimentalController(
    context: Context,
    deviceIdStore: DeviceIdStore = DeviceIdStore(context),
) {
    private val appContext = context.applicationContext
    /**
     * The device id source is passed as a function rather than a resolved value, so the store is
     * only read when the engine invokes it.
     */
    private val engine =
        NearbyBleEngine.get(appContext) { deviceIdStore.getOrCreate() }
    private val relayManager =
        NearbyRelayManager.get(appContext, engine)

    private val internetGateway = NearbyInternetGateway.get(appContext, engine)

    /**
     * The exchange is attached to the engine during construction, so the engine has it before any
     * caller can reach the controller.
     */
    private val profileExchange = NearbyProfileExchange(appContext, engine).also {
        engine.attachProfileExchange(it)
    }

    val uiState: StateFlow<NearbyUiState> get() = engine.state
    val events: SharedFlow<String> get() = engine.events
    val inbound: SharedFlow<NearbyInboundEvent> get() = engine.inbound
    val acks: SharedFlow<NearbyAckEvent> get() = engine.acks
    val relayAcks: SharedFlow<NearbyAckEvent> get() = engine.relayAcks
    val peerReady: SharedFlow<String> get() = engine.peerReady

    val messagesRepo get() = NearbyMessageRepository.get(appContext)
    val gateway: NearbyInternetGateway get() = internetGateway

    val profiles: NearbyProfileExchange get() = profileExchange

    val profileCache get() = NearbyProfileCache.get(appContext)

    /**
     * Both flags read the current snapshot of the engine state at call time and do not follow
     * later changes; collect uiState for updates.
     */
    val enabled: Boolean get() = engine.state.value.enabled
    val isReady: Boolean get() = engine.state.value.phase == NearbyConnectionPhase.Ready

    fun setLocalDisplayName(name: String) = engine.setLocalDisplayName(name)

    fun setLocalProfile(displayName: String, username: String, userHash: String = "") =
        engine.setLocalProfile(displayName, username, userHash)

    fun setRelayAdvertised(enabled: Boolean) = engine.setRelayAdvertised(enabled)

    fun attachInternetGateway(
        forwarder: NearbyInternetGateway.Forwarder,
        chatResolver: NearbyInternetGateway.ChatResolver,
    ) = internetGateway.attach(forwarder, chatResolver)

    fun setInternetAdvertised(enabled: Boolean) = internetGateway.setWebSocketAvailable(enabled)
    val connectedPeerUserHash: String? get() = engine.state.value.connectedPeerUserHash

    fun setChatOpen(open: Boolean) = engine.setChatOpen(open)

    fun dismissInvite() = engine.dismissInvite()
    val connectedPeerDeviceId: String? get() = engine.state.value.connectedPeerId
    val lastStatus: String? get() = engine.state.value.statusMessage

    /**
     * The default TTL is 60 * 60 * 1000 = 3,600,000 ms, that is one hour.
     */
    fun pruneIfIdle(ttlMs: Long = 60 * 60 * 1000L): Boolean = engine.pruneIfIdle(ttlMs)

    suspend fun setEnabled(enabled: Boolean) {
        Log.d(TAG, if (enabled) "nearby ON" else "nearby OFF")
        engine.setEnabled(enabled)
    }

    suspend fun connectTo(address: String) = engine.connectTo(address)
    fun reconnect() = engine.reconnect()
    fun disconnectPeer() = engine.disconnectPeer()

    suspend fun sendText(
        text: String,
        messageId: String? = null,
        destinationDeviceId: String? = null,
    ): TransportSendResult = engine.sendText(text, messageId, destinationDeviceId)

    /**
     * An empty value means no peer has been chosen. It is volatile because setChatPeer and
     * sendNearbyMessage may write it from different threads.
     */
    @Volatile
    private var chatPeerDeviceId: String = ""

    /** Запоминает адресата по умолчанию для [sendNearbyMessage]. */
    fun setChatPeer(peerDeviceId: String) {
        chatPeerDeviceId = peerDeviceId.trim()
    }

    /** The engine's state when [deviceId] is the directly connected peer, so its details are that peer's. */
    private fun connectedPeerState(deviceId: String) =
        engine.state.value.takeIf { deviceId.trim() == it.connectedPeerId }

    /**
     * Отправка через mesh-relay [NearbyRelayManager]; пустые данные пира дополняются из [NearbyPeerKeyStore].
     */
    suspend fun sendNearbyMessage(
        text: String,
        peerDeviceId: String = chatPeerDeviceId.ifBlank {
            // With no remembered chat peer this falls back to the connected peer, and then to an
            // empty string, which the body rejects as no_peer.
            engine.state.value.connectedPeerId.orEmpty()
        },
        peerDisplayName: String = connectedPeerState(peerDeviceId)?.connectedPeerName.orEmpty(),
        peerUsername: String = connectedPeerState(peerDeviceId)?.connectedPeerUsername.orEmpty(),
        peerUserHash: String = connectedPeerState(peerDeviceId)?.connectedPeerUserHash.orEmpty(),
        peerIdentityKeyB64: String =
            connectedPeerState(peerDeviceId)?.connectedPeerIdentityKeyB64.orEmpty().ifBlank {
                // Defaults are evaluated in order, so this sees the peerDeviceId chosen above. It
                // is looked up untrimmed here, while the body looks it up again trimmed.
                NearbyPeerKeyStore.get(appContext).get(peerDeviceId)?.identityKeyB64.orEmpty()
            },
        messageId: String? = null,
    ): TransportSendResult {
        val target = peerDeviceId.trim()
        // A blank target fails before anything is sent, and the remembered chat peer is left
        // unchanged.
        if (target.isEmpty()) return TransportSendResult.TemporaryFailure("no_peer")
        // A successful resolution becomes the default recipient for later calls, whatever the send
        // result.
        chatPeerDeviceId = target
        // Any detail that is still blank is filled from the key store. This includes empty strings
        // passed in explicitly, such as a display name left empty by sendFlowChatDmText for a peer
        // that is not connected.
        val keyCache = NearbyPeerKeyStore.get(appContext).get(target)
        val displayName = peerDisplayName.ifBlank { keyCache?.displayName.orEmpty() }
        val username = peerUsername.ifBlank { keyCache?.username.orEmpty() }
        val userHash = peerUserHash.ifBlank { keyCache?.userHash.orEmpty() }
        val identityKeyB64 =
            peerIdentityKeyB64.ifBlank { keyCache?.identityKeyB64.orEmpty() }
        val result = relayManager.sendText(
            peerDeviceId = target,
            text = text,
            peerDisplayName = displayName,
            peerUsername = username,
            peerUserHash = userHash,
            peerIdentityKeyB64 = identityKeyB64,
            messageId = messageId,
        )
        // This runs after every relay send, so the pending count shown in the engine state follows
        // each message.
        engine.updateRelayStats(relayManager.relayPendingCount())
        return result
    }

    suspend fun sendFlowChatDmText(
        peerUserHash: String,
        text: String,
        messageId: String?,
        peerUsername: String = "",
        peerDisplayName: String = "",
    ): TransportSendResult {
        val hash = peerUserHash.trim()
        // A blank hash can never resolve, so it is a permanent failure. A missing device below is
        // only temporary, because the peer may appear later.
        if (hash.isEmpty()) return TransportSendResult.PermanentFailure("no_peer_hash")
        val state = engine.state.value
        val linkedHash = state.connectedPeerUserHash?.trim() ?: ""
        // Lookup order is mesh peers, then the connected peer when its hash matches ignoring case
        // (for example "ABC" against "abc"), then the key store.
        val deviceId = engine.findMeshPeerDeviceIdByUserHash(hash).orEmpty().ifBlank {
            when {
                linkedHash.equals(hash, ignoreCase = true) -> state.connectedPeerId
                else -> NearbyPeerKeyStore.get(appContext).findByUserHash(hash)?.deviceId
            }
                .orEmpty()
        }
        if (deviceId.isEmpty()) {
            return TransportSendResult.TemporaryFailure("no_device_for_user")
        }
        // Live names are used only when the resolved device is the connected peer. Otherwise they
        // stay blank for sendNearbyMessage to fill from the key store.
        val displayName = peerDisplayName.ifBlank {
            if (deviceId == state.connectedPeerId) state.connectedPeerName.orEmpty() else ""
        }
        val username = peerUsername.ifBlank {
            if (deviceId == state.connectedPeerId) state.connectedPeerUsername.orEmpty() else ""
        }
        // The identity key is not passed, so sendNearbyMessage's default computes it for deviceId
        // from the connected state or the key store.
        return sendNearbyMessage(
            text = text,
            peerDeviceId = deviceId,
            peerDisplayName = displayName,
            peerUsername = username,
            peerUserHash = hash,
            messageId = messageId,
        )
    }

    fun resolveDeviceIdForUser(userHash: String): String? {
        // An empty trimmed hash returns null straight from the function. After that, resolution
        // follows the same order as sendFlowChatDmText but yields null instead of a failure
        // result.
        val hash = userHash.trim().ifEmpty { return null }
        engine.findMeshPeerDeviceIdByUserHash(hash)?.let { return it }
        val state = engine.state.value
        if (state.connectedPeerUserHash?.equals(hash, ignoreCase = true) == true) {
            return state.connectedPeerId
        }
        return NearbyPeerKeyStore.get(appContext).findByUserHash(hash)?.deviceId
    }

    suspend fun sendFlowChatPacket(packet: TransportPacket): TransportSendResult =
        engine.sendFlowChatPacket(packet)

    fun refreshCapabilities() = engine.refreshCapabilities()

    fun debugSnapshot(): String = engine.debugSnapshot()

    fun relayPendingCount(): Int = relayManager.relayPendingCount()

    fun release() = engine.release()

    companion object {
        private const val TAG = "FlowChatNearby"

        @Volatile
        private var instance: BleExperimentalController? = null

        // Double-checked locking on the volatile field builds at most one controller, using the
        // application context and a default DeviceIdStore.
        fun get(context: Context): BleExperimentalController =
            instance ?: synchronized(this) {
                instance ?: BleExperimentalController(context.applicationContext).also {
                    instance = it
                }
            }
    }
}
