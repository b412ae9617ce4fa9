/*
 * Relays text messages from nearby BLE peers to the server over a WebSocket and sends delivery
 * acknowledgements back over BLE. Ingress is checked, filtered and deduplicated, then saved to the
 * store and acked ACCEPTED, and a flush is launched. A flush drains the store's pending items
 * under a mutex, forwards each through the Forwarder, and marks it forwarded and acks it once the
 * server accepts it. Nothing is queued or forwarded until attach supplies the resolver and
 * forwarder. The WebSocket setters drive linkState, which decides whether the engine advertises
 * internet capability.
 */
package ru.bridelio.flowchat.transport.ble

import android.content.Context
import android.util.Log
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.bridelio.flowchat.data.nearby.NearbyIdentityStore

/**
 * Forwards text messages received over BLE to the server and returns delivery acks to the BLE peer.
 *
 * File and photo payloads are rejected; only text is queued.
 */
class NearbyInternetGateway(
    context: Context,
    private val engine: NearbyBleEngine,
    private val store: NearbyGatewayStore = NearbyGatewayStore.get(context)
) {
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed flush coroutine from cancelling the others, and IO suits the
     * blocking store and network work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serializes flushes, so flushes started by ingress and by the link coming up never walk the
     * pending list at the same time.
     */
    private val flushMutex = Mutex()

    interface Forwarder {
        // Returns true only when the server accepted the message. False or a thrown exception
        // leaves the item queued for a later flush.
        suspend fun forwardGatewayMessage(
            chatHash: String,
            sourceUserHash: String,
            text: String,
            clientMessageId: String
        ): Boolean
    }

    interface ChatResolver {
        fun chatHashForPeer(peerUserHash: String): String?
        fun localUserHash(): String
        /**
         * Chooses between ONLINE and DEGRADED, and gates whether ingress is queued at all.
         */
        fun isRelayGatewayEnabled(): Boolean
    }

    enum class LinkState { OFFLINE, CONNECTING, ONLINE, DEGRADED }

    @Volatile private var forwarder: Forwarder? = null
    @Volatile private var chatResolver: ChatResolver? = null
    @Volatile private var wsAvailable: Boolean = false
    @Volatile private var wsConnecting: Boolean = false

    @Volatile
    var linkState: LinkState = LinkState.OFFLINE
        private set

    /**
     * Refreshes the link state right away, because the resolver's gateway flag is one of its
     * inputs.
     */
    fun attach(forwarder: Forwarder, chatResolver: ChatResolver) {
        this.forwarder = forwarder
        this.chatResolver = chatResolver
        refreshLinkState()
    }

    /** True while the WebSocket handshake is in progress. */
    fun setConnecting(connecting: Boolean) {
        wsConnecting = connecting
        refreshLinkState()
    }

    /** Updates WebSocket availability and flushes the queue when the link comes up. */
    fun setWebSocketAvailable(available: Boolean) {
        val wasAvailable = wsAvailable
        wsAvailable = available
        // A live connection ends the connecting phase, so a stale connecting flag cannot linger
        // once the link drops.
        if (available) wsConnecting = false
        refreshLinkState()
        // Flushes only on a false-to-true change, so repeated true reports do not launch extra
        // flushes.
        if (available && !wasAvailable) {
            scope.launch { flush() }
        }
    }

    private fun refreshLinkState() {
        val resolver = chatResolver
        // A missing resolver counts as gateway disabled.
        val gatewayEnabled = resolver?.isRelayGatewayEnabled() == true
        linkState = resolveLinkState(wsAvailable, wsConnecting, gatewayEnabled)
        val internet = linkState == LinkState.ONLINE
        // Capability is advertised only when ONLINE, so a DEGRADED link (WebSocket up, gateway
        // off) does not attract relays.
        engine.setInternetAdvertised(internet)
        Log.i(TAG, "[Gateway] state=$linkState wsAvailable=$wsAvailable gatewayEnabled=$gatewayEnabled CAP_INTERNET=$internet")
    }

    fun onLocalBleIngress(
        messageId: String,
        sourceUserHash: String,
        text: String,
        reverseDeviceId: String
    ) {
        val mid = messageId.trim()
        val src = sourceUserHash.trim()
        val body = text.trim()
        val resolver = chatResolver
        Log.i(
            TAG,
            "[Gateway] received messageId=${mid.take(8)} sourceUserHash=${src.take(8)} destinationUserHash=${resolver?.localUserHash()?.take(8).orEmpty()}"
        )
        // Input that is blank after trimming is dropped without any ack to the peer.
        if (mid.isEmpty() || src.isEmpty() || body.isEmpty()) {
            Log.w(TAG, "[Gateway] reject empty ingress")
            return
        }
        // This is a substring match anywhere in the body, so plain text that merely contains
        // "[photo]" is rejected too.
        if (body.contains("fcfile:") || body.contains("fcphoto:") || body.contains("[photo]")) {
            Log.w(TAG, "[Gateway] REJECTED_UNSUPPORTED_TRANSPORT messageId=${mid.take(8)}")
            engine.sendRelayAck(mid, "REJECTED_UNSUPPORTED_TRANSPORT")
            return
        }
        if (resolver == null || !resolver.isRelayGatewayEnabled()) {
            Log.i(TAG, "[Gateway] relay/gateway disabled — local delivery only")
            return
        }
        // Without a WebSocket the message is acked ACCEPTED but never stored, so no later flush
        // forwards it.
        if (!wsAvailable) {
            Log.i(TAG, "[Gateway] skip queue — WebSocket available=false (local delivery only)")
            engine.sendRelayAck(mid, "ACCEPTED")
            return
        }
        val myHash = resolver.localUserHash().trim()
        // An unknown local identity drops the message silently, with no ack.
        if (myHash.isEmpty()) return
        // The chat hash may be empty here, and flush tries to resolve it again later.
        val chatHash = resolver.chatHashForPeer(src)?.trim().orEmpty()
        // For an already forwarded id, the delivery acks are resent instead of queueing it again.
        if (store.alreadyForwarded(mid)) {
            Log.d(TAG, "[Gateway] dedup messageId=${mid.take(8)}")
            scope.launch { ackDeliveredToBle(mid, reverseDeviceId) }
            return
        }
        val inserted = store.put(
            NearbyGatewayStore.Item(
                messageId = mid,
                sourceUserHash = src,
                destinationUserHash = myHash,
                chatHash = chatHash,
                text = body,
                reverseDeviceId = reverseDeviceId
            )
        )
        // ACCEPTED is sent whether or not put reported a new insert, so a duplicate still pending
        // is acked again.
        engine.sendRelayAck(mid, "ACCEPTED")
        Log.i(TAG, "[Gateway] RELAY_ACK accepted queued=$inserted WebSocket available=$wsAvailable")
        scope.launch { flush() }
    }

    suspend fun flush() {
        flushMutex.withLock {
            // Without an attached forwarder the flush does nothing and the queue is kept.
            val fwd = forwarder ?: return
            if (!wsAvailable) {
                Log.i(TAG, "[Gateway] flush deferred — WebSocket available=false")
                return
            }
            for (item in store.pending()) {
                Log.i(
                    TAG,
                    "[Gateway] forwarding to server messageId=${item.messageId.take(8)} sourceUserHash=${item.sourceUserHash.take(8)}"
                )
                var resolvedChatHash = item.chatHash
                // Retries the lookup for items queued before the peer's chat was known.
                if (resolvedChatHash.isBlank()) {
                    resolvedChatHash = chatResolver?.chatHashForPeer(item.sourceUserHash).orEmpty()
                }
                if (resolvedChatHash.isBlank()) {
                    Log.w(TAG, "[Gateway] still no chat_hash — keep queued messageId=${item.messageId.take(8)}")
                    // The item stays pending and is retried on the next flush.
                    continue
                }
                // An exception is treated the same as a false result.
                val ok = runCatching {
                    fwd.forwardGatewayMessage(
                        chatHash = resolvedChatHash,
                        sourceUserHash = item.sourceUserHash,
                        text = item.text,
                        clientMessageId = item.messageId
                    )
                }.getOrDefault(false)
                if (ok) {
                    store.markForwarded(item.messageId)
                    Log.i(TAG, "[Gateway] server accepted messageId=${item.messageId.take(8)}")
                    // Runs inside the mutex, so the next item waits until these acks are sent.
                    ackDeliveredToBle(item.messageId, item.reverseDeviceId)
                    Log.i(TAG, "[Gateway] ACK returned to BLE peer")
                } else {
                    Log.w(TAG, "[Gateway] server forward failed messageId=${item.messageId.take(8)}")
                }
            }
        }
    }

    private suspend fun ackDeliveredToBle(messageId: String, reverseDeviceId: String) {
        // The RECEIVED ack is always sent, and the DELIVERED relay envelope only when a reverse
        // device id is known.
        engine.sendMessageAck(messageId, "RECEIVED")
        if (reverseDeviceId.isBlank()) return
        // Failures while building or sending the envelope are swallowed, and the RECEIVED ack has
        // already gone out.
        runCatching {
            val identity = NearbyIdentityStore(appContext).getOrCreate()
            val envelope = NearbyRelayEnvelope(
                UUID.randomUUID().toString(),
                messageId,
                identity.deviceId,
                reverseDeviceId,
                System.currentTimeMillis(),
                System.currentTimeMillis() + 10 * 60_000L,
                0,
                5,
                "",
                relayStatus = "DELIVERED"
            )
            engine.sendRelayData(envelope)
        }
    }

    companion object {
        private const val TAG = "FlowChatGateway"

        /** Maps WebSocket and gateway state to the link state shown to the user. */
        fun resolveLinkState(
            wsReady: Boolean,
            connecting: Boolean,
            gatewayEnabled: Boolean
        ): LinkState =
            when {
                // The WebSocket state wins. For example, wsReady=true with the gateway off gives
                // DEGRADED, while wsReady=false with connecting=true gives CONNECTING whatever the
                // gateway flag.
                wsReady -> if (gatewayEnabled) LinkState.ONLINE else LinkState.DEGRADED
                connecting -> LinkState.CONNECTING
                else -> LinkState.OFFLINE
            }

        @Volatile private var instance: NearbyInternetGateway? = null

        /**
         * Double-checked locking creates one shared instance. Later calls ignore their context and
         * engine arguments.
         */
        fun get(context: Context, engine: NearbyBleEngine): NearbyInternetGateway =
            instance ?: synchronized(this) {
                instance ?: NearbyInternetGateway(
                    context.applicationContext,
                    engine
                ).also { instance = it }
            }
    }
}
