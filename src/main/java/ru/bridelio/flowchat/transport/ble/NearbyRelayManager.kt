/*
 * Routes outgoing nearby text messages over direct BLE or a mesh relay, or queues them, and stores
 * inbound messages that arrive directly or as relayed encrypted envelopes. The init block
 * subscribes to five engine flows (acks, relay acks, inbound, relay inbound, peer ready), each in
 * its own coroutine on a shared IO scope. sendText stores the message as PENDING, then
 * attemptDelivery asks NearbyDeliveryManager.decide for a route; the relay path seals the text for
 * the destination key inside a NearbyRelayEnvelope. Incoming envelopes are deduplicated, then
 * decrypted when addressed to this device, or otherwise forwarded or parked in relayStore until a
 * peer becomes ready. Ack statuses move repository states among PENDING, SENT, RELAYED and
 * DELIVERED, and one shared instance is obtained through get.
 */
package ru.bridelio.flowchat.transport.ble

import android.content.Context
import android.util.Log
import java.util.Locale
import java.util.UUID
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import ru.bridelio.flowchat.data.nearby.NearbyDeliveryState
import ru.bridelio.flowchat.data.nearby.NearbyIdentityStore
import ru.bridelio.flowchat.data.nearby.NearbyMessage
import ru.bridelio.flowchat.data.nearby.NearbyMessageRepository
import ru.bridelio.flowchat.transport.TransportSendResult

/** Sends nearby messages directly over BLE or through mesh relays, and handles relay ACKs and store-and-forward. */
class NearbyRelayManager(
    context: Context,
    private val engine: NearbyBleEngine,
    private val messages: NearbyMessageRepository = NearbyMessageRepository.get(context),
    private val identityStore: NearbyIdentityStore = NearbyIdentityStore(context),
    private val relayStore: NearbyRelayStore = NearbyRelayStore.get(context),
) {
    /**
     * The application context is used for the gateway and for every NearbyPeerKeyStore lookup, so
     * the manager does not hold the caller's context.
     */
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps a failure in one collector or launched forward from cancelling the other
     * coroutines on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val internetGateway: NearbyInternetGateway = NearbyInternetGateway.get(appContext, engine)

    /**
     * Carries the "relay_sent", "delivered" and "relay_ack" events, emitted with tryEmit from
     * non-suspending code. With slow subscribers and all 16 extra slots full, tryEmit returns
     * false and that event is dropped.
     */
    private val _deliveryEvents = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val deliveryEvents: SharedFlow<String> = _deliveryEvents.asSharedFlow()

    init {
        // Each flow is collected in its own coroutine, so events of different kinds can be handled
        // in any order relative to each other.
        scope.launch { engine.acks.collect { onMessageAck(it.messageId, it.status) } }
        scope.launch { engine.relayAcks.collect { onRelayAck(it.messageId, it.status) } }
        // Duplicate inbound events and events with empty text are dropped before anything is
        // stored or passed on.
        scope.launch { engine.inbound.collect { ev ->
            if (!ev.duplicate && ev.text.isNotEmpty()) {
                // The message is stored locally first and then handed to the internet gateway with
                // the same id, sender hash and text.
                persistInboundDirect(ev)
                internetGateway.onLocalBleIngress(
                    ev.messageId,
                    ev.senderUserHash,
                    ev.text,
                    ev.senderEphemeralId,
                )
            }
        } }
        // Relay envelopes go through dedup, then local delivery or forwarding, in
        // handleRelayInbound.
        scope.launch { engine.relayInbound.collect { handleRelayInbound(it) } }
        scope.launch {
            // When a peer becomes ready, envelopes stored for that peer are flushed first, and
            // then every pending outgoing message gets a new delivery attempt.
            engine.peerReady.collect { peerId ->
                flushRelayForPeer(peerId)
                flushPendingOutgoing()
            }
        }
    }

    /**
     * Stores an outgoing message and tries to deliver it once. Empty or oversized text fails
     * permanently before anything is stored. Any other result leaves a stored message whose state
     * follows the delivery outcome.
     */
    suspend fun sendText(
        peerDeviceId: String,
        text: String,
        peerDisplayName: String = "",
        peerUsername: String = "",
        peerUserHash: String = "",
        peerIdentityKeyB64: String = "",
        messageId: String? = null,
    ): TransportSendResult {
        val clean = text.trim()
        if (clean.isEmpty()) return TransportSendResult.PermanentFailure("empty")
        // The limit counts UTF-8 bytes, not characters: 80 two-byte Cyrillic letters make 160
        // bytes and pass, while 81 make 162 and are rejected.
        if (clean.toByteArray(Charsets.UTF_8).size > 160) {
            return TransportSendResult.PermanentFailure("too_large")
        }
        val identity = identityStore.getOrCreate()
        val conv = messages.getOrCreateConversation(
            peerDeviceId,
            peerDisplayName,
            peerUsername,
            peerUserHash,
            peerIdentityKeyB64,
        )
        // A non-blank caller id is reused after trimming, so a resend keeps the same message id.
        // Otherwise a random UUID is used.
        val msgId = messageId?.trim()?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString()
        val msg = NearbyMessage(
            messageId = msgId,
            nearbyConversationId = conv.nearbyConversationId,
            senderDeviceId = identity.deviceId,
            recipientDeviceId = peerDeviceId,
            senderDisplayName = engine.state.value.localUsername.ifBlank { engine.state.value.localDisplayName },
            text = clean,
            timestampMs = System.currentTimeMillis(),
            outgoing = true,
            state = NearbyDeliveryState.PENDING,
            transport = "nearby",
        )
        // The message is stored as PENDING before any send, so a failed or queued attempt leaves
        // it available to flushPendingOutgoing.
        messages.appendLocal(msg, clean)
        // An explicit key wins. Otherwise the key already stored on the conversation is used.
        val recipientKey = peerIdentityKeyB64.ifBlank { conv.peerIdentityKeyB64 }
        return attemptDelivery(msg, recipientKey)
    }

    /**
     * Also used for retries from flushPendingOutgoing. It collects direct and mesh routing facts,
     * lets NearbyDeliveryManager pick a choice, and performs it.
     */
    suspend fun attemptDelivery(msg: NearbyMessage, peerIdentityKeyB64: String = ""): TransportSendResult {
        val direct = engine.connectedRouteInfo()
        val relayPeers = engine.meshPeerRoutes()
        // The destination counts as known when a key was passed in, when the peer key store has a
        // non-blank key for it, or when its id starts with "FC-" in any case.
        val known = peerIdentityKeyB64.isNotBlank() ||
            NearbyPeerKeyStore.get(appContext).get(msg.recipientDeviceId)?.identityKeyB64?.isNotBlank() == true ||
            msg.recipientDeviceId.startsWith("FC-", ignoreCase = true)

        // Next hop inside the mesh only
        val meshHop = engine.resolveNextHop(msg.recipientDeviceId, allowGateway = false)
        // Next hop that may lead to an internet gateway
        val internetHop = engine.resolveNextHop(msg.recipientDeviceId, allowGateway = true)
            ?: engine.meshTable().bestInternetGatewayNextHop()?.nextHopNodeId

        // The payload size given to decide is the UTF-8 byte count of the stored text.
        val decision = NearbyDeliveryManager.decide(
            msg.recipientDeviceId,
            direct,
            msg.text.toByteArray(Charsets.UTF_8).size,
            relayPeers,
            destinationKnownNearby = known,
            topologyNextHop = meshHop,
            gatewayNextHop = internetHop,
        )
        // The state is set from the chosen route before sending, and each branch below overwrites
        // it according to the send result.
        messages.updateState(msg.messageId, NearbyDeliveryManager.mapAcceptedState(decision.choice))
        return when (decision.choice) {
            // On direct BLE, an accepted send becomes SENT and anything else returns to PENDING.
            // The engine's result is returned unchanged.
            NearbyDeliveryManager.Choice.DirectBle ->
                engine.sendText(msg.text, msg.messageId, msg.recipientDeviceId).also { r ->
                    if (NearbyDeliveryManager.isAccepted(r)) {
                        messages.updateState(msg.messageId, NearbyDeliveryState.SENT)
                        Log.i(TAG, "MESSAGE sent direct id=${msg.messageId.take(8)}")
                    } else {
                        messages.updateState(msg.messageId, NearbyDeliveryState.PENDING)
                    }
                }
            // The destination key is looked up in order: the parameter, then the conversation,
            // then the peer key store. sendViaRelay repeats the last fallback itself.
            NearbyDeliveryManager.Choice.RelayBle, NearbyDeliveryManager.Choice.InternetRelay -> {
                val destKey = peerIdentityKeyB64.ifBlank {
                    messages.getConversation(msg.nearbyConversationId)?.peerIdentityKeyB64 ?: ""
                }
                sendViaRelay(msg, destKey.ifBlank {
                    NearbyPeerKeyStore.get(appContext).get(msg.recipientDeviceId)?.identityKeyB64 ?: ""
                }, decision.relayPeerDeviceId)
            }
            // Nothing is sent, yet Accepted is returned. The PENDING state lets the next peerReady
            // flush try again.
            NearbyDeliveryManager.Choice.QueuePending -> {
                Log.i(TAG, "message queued pending route id=${msg.messageId.take(8)}")
                messages.updateState(msg.messageId, NearbyDeliveryState.PENDING)
                TransportSendResult.Accepted
            }
        }
    }

    /**
     * Seals the text for the destination, wraps it in an envelope and sends it, optionally through
     * a specific peer. Every failure path resets the message to PENDING.
     */
    private suspend fun sendViaRelay(
        msg: NearbyMessage,
        destinationIdentityKeyB64: String,
        viaPeerDeviceId: String? = null,
    ): TransportSendResult {
        val destKey = destinationIdentityKeyB64.ifBlank {
            NearbyPeerKeyStore.get(appContext).get(msg.recipientDeviceId)?.identityKeyB64 ?: ""
        }
        // A blank or undecodable key makes b64d return null, so the message waits as a temporary
        // failure.
        val destPub = NearbyDestinationCrypto.b64d(destKey)
        if (destPub == null) {
            Log.w(TAG, "relay blocked — no destination identity key")
            messages.updateState(msg.messageId, NearbyDeliveryState.PENDING)
            return TransportSendResult.TemporaryFailure("no_dest_key")
        }
        val identity = identityStore.getOrCreate()
        // The message id is passed into sealing, and the receiver's openForSelf gets the
        // envelope's messageId, so both sides must use the same id.
        val sealed = NearbyDestinationCrypto.sealForDestination(
            identity,
            destPub,
            msg.messageId,
            msg.text.toByteArray(Charsets.UTF_8),
        ) ?: run {
            messages.updateState(msg.messageId, NearbyDeliveryState.PENDING)
            return TransportSendResult.TemporaryFailure("seal_failed")
        }
        val env = NearbyRelayEnvelope.create(
            messageId = msg.messageId,
            sourceDeviceId = identity.deviceId,
            destinationDeviceId = msg.recipientDeviceId,
            encryptedPayloadB64 = NearbyDestinationCrypto.b64(sealed),
            sourceDisplayName = engine.state.value.localUsername.ifBlank { engine.state.value.localDisplayName },
            sourceUserHash = engine.state.value.localUserHash,
            sourceUsername = engine.state.value.localUsername,
        )
        // The size limit applies to the serialized JSON envelope, which includes the base64
        // ciphertext and the sender fields, not just the text.
        val raw = env.toJson().toString().toByteArray(Charsets.UTF_8)
        if (raw.size > NearbyRelayLimits.MAX_ENVELOPE_BYTES) {
            messages.updateState(msg.messageId, NearbyDeliveryState.PENDING)
            return TransportSendResult.PermanentFailure("envelope_too_large")
        }
        val r = engine.sendRelayData(env, viaPeerDeviceId)
        if (NearbyDeliveryManager.isAccepted(r)) {
            // A successful hand-off records one hop. Later ACK statuses in onRelayAck move the
            // state on from RELAYED.
            messages.updateState(msg.messageId, NearbyDeliveryState.RELAYED, hopCount = 1)
            Log.i(TAG, "RELAY_DATA sent message=${msg.messageId.take(8)}")
            _deliveryEvents.tryEmit("relay_sent")
        } else {
            messages.updateState(msg.messageId, NearbyDeliveryState.PENDING)
        }
        return r
    }

    /**
     * Handles one incoming relay envelope. It drops duplicates, delivers envelopes addressed to
     * this device, forwards the rest when a ready route exists, and otherwise stores them when
     * relaying is advertised. Each outcome answers the previous hop with a relay ACK status.
     */
    private fun handleRelayInbound(ev: NearbyRelayInboundEvent) {
        val env = ev.envelope
        val myId = identityStore.getOrCreate().deviceId
        // The key joins messageId and relayId, so a later envelope for the same message with a new
        // relayId, such as a reverse ack built with a fresh UUID, is not dropped here.
        val dedupKey = "${env.messageId}:${env.relayId}"
        // The key is remembered on first sight; a repeat returns true and is answered with
        // DUPLICATE.
        if (engine.meshTable().rememberOrDuplicate(dedupKey)) {
            NearbyMeshLog.i("Mesh", "Duplicate message ignored id=${env.messageId.take(8)}")
            engine.sendRelayAck(env.messageId, "DUPLICATE")
            return
        }

        // Final destination: only this node decrypts
        if (env.destinationDeviceId.equals(myId, ignoreCase = true)) {
            deliverRelayToSelf(env, ev.fromDeviceId)
            return
        }

        // Intermediate node: forward without decrypting while hops and TTL allow
        NearbyMeshLog.d("Gateway", "RELAY for other dest=${env.destinationDeviceId.take(8)} messageId=${env.messageId.take(8)} — no decrypt, BLE forward only")
        // Expiry by hops or TTL is reported to the sender as EXPIRED, and the envelope is neither
        // stored nor forwarded.
        if (!env.canForward()) {
            NearbyMeshLog.w("Mesh", "TTL expired message=${env.messageId.take(8)}")
            engine.sendRelayAck(env.messageId, "EXPIRED")
            return
        }
        // nextHop produces the copy to send, whose hopCount and maxHops are logged below. A null
        // result is treated like expiry.
        val forward = env.nextHop() ?: run {
            NearbyMeshLog.w("Mesh", "TTL expired message=${env.messageId.take(8)}")
            engine.sendRelayAck(env.messageId, "EXPIRED")
            return
        }
        // A ready destination is used directly. Otherwise the routed next hop is used, but only
        // when it is ready and is not the node this envelope came from, which prevents bouncing it
        // straight back.
        val forwardTo = if (engine.isMeshPeerReady(env.destinationDeviceId)) {
            env.destinationDeviceId
        } else {
            engine.resolveNextHop(env.destinationDeviceId, allowGateway = true)?.takeIf {
                engine.isMeshPeerReady(it) && !it.equals(ev.fromDeviceId, ignoreCase = true)
            }
        }
        if (forwardTo != null) {
            // FORWARDED is acknowledged before the send runs in the background, so a later send
            // failure only changes the local store, not the ACK already sent.
            engine.sendRelayAck(env.messageId, "FORWARDED")
            scope.launch {
                NearbyMeshLog.i("Mesh", "Forward message id=${env.messageId.take(8)} via=${forwardTo.take(8)} hop=${forward.hopCount}/${forward.maxHops}")
                val sent = engine.sendRelayData(forward, forwardTo)
                if (NearbyDeliveryManager.isAccepted(sent)) {
                    engine.updateRelayStats(relayStore.countPending(), null)
                } else {
                    // A failed forward keeps the advanced copy together with the sender's id.
                    val stored = relayStore.put(forward, ev.fromDeviceId)
                    Log.w(TAG, "mesh forward failed — stored=$stored message=${env.messageId.take(8)}")
                }
            }
            return
        }
        // No route yet: store and forward later, only when relaying is enabled
        if (!engine.state.value.relayAdvertised) {
            Log.i(TAG, "RELAY_DATA ignored — relay OFF message=${env.messageId.take(8)}")
            engine.sendRelayAck(env.messageId, "REFUSED")
            return
        }
        // put returns false when the envelope is already stored, and that is reported as
        // DUPLICATE.
        val stored = relayStore.put(forward, ev.fromDeviceId)
        engine.sendRelayAck(env.messageId, if (stored) "STORED" else "DUPLICATE")
        Log.i(TAG, "RELAY_DATA received message=${env.messageId.take(8)}")
        Log.i(TAG, "destination not connected — waiting for peer")
        // Each flush sends only envelopes whose destination is the given id. These calls retry
        // stored traffic for the destination, the gateway next hop, every mesh peer and the
        // connected peer.
        scope.launch {
            if (env.destinationDeviceId.isNotBlank()) flushRelayForPeer(env.destinationDeviceId)
            engine.meshTable().bestInternetGatewayNextHop()?.nextHopNodeId?.let { flushRelayForPeer(it) }
            engine.meshPeerRoutes().forEach { flushRelayForPeer(it.deviceId) }
            // A missing connected peer becomes an empty string, which flushRelayForPeer ignores.
            flushRelayForPeer(engine.state.value.connectedPeerId.orEmpty())
        }
    }

    /**
     * Sends every stored envelope destined for this peer, in store order.
     */
    private suspend fun flushRelayForPeer(peerDeviceId: String) {
        if (peerDeviceId.isBlank()) return
        val pending = relayStore.pendingForDestination(peerDeviceId)
        if (pending.isEmpty()) return
        Log.i(TAG, "destination peer discovered peer=$peerDeviceId count=${pending.size}")
        for (item in pending) {
            val env = item.envelope
            // Envelopes that can no longer be forwarded are deleted instead of sent.
            if (!env.canForward()) {
                relayStore.remove(env.storeKey)
                continue
            }
            Log.i(TAG, "forwarding relay message=${env.messageId.take(8)}")
            val r = engine.sendRelayData(env, peerDeviceId)
            // A rejected send leaves the envelope stored unchanged for a later flush.
            if (NearbyDeliveryManager.isAccepted(r)) {
                relayStore.markForwarded(env.storeKey)
                Log.i(TAG, "relay forwarded message=${env.messageId.take(8)}")
            }
        }
    }

    /**
     * Final-hop handling. A message already processed is only re-acknowledged. A new one is
     * decrypted, stored as DELIVERED, bridged to the engine's inbound stream and acknowledged
     * twice.
     */
    private fun deliverRelayToSelf(env: NearbyRelayEnvelope, fromDeviceId: String) {
        // The reverse ack is sent again for a repeat, so the source can still learn of delivery if
        // an earlier ack was lost.
        if (messages.hasProcessed(env.messageId)) {
            Log.d(TAG, "relay message duplicate id=${env.messageId.take(8)}")
            engine.sendMessageAck(env.messageId, "DUPLICATE")
            scope.launch {
                // Confirm delivery back towards the source
                sendReverseDeliveryAck(env, fromDeviceId)
            }
            return
        }
        val identity = identityStore.getOrCreate()
        // A bad base64 payload or a failed decryption is only logged; no ack of any kind is sent.
        val sealed = NearbyDestinationCrypto.b64d(env.encryptedPayloadB64)
        if (sealed == null) {
            Log.w(TAG, "RELAY_DATA decrypt failed — bad b64")
            return
        }
        val plain = NearbyDestinationCrypto.openForSelf(identity, env.messageId, sealed)
        if (plain == null) {
            Log.w(TAG, "RELAY_DATA decrypt failed message=${env.messageId.take(8)}")
            return
        }
        Log.i(TAG, "RELAY_DATA decrypt OK message=${env.messageId.take(8)}")
        val text = String(plain, Charsets.UTF_8)
        // The conversation is keyed by the envelope's source device id.
        val conv = messages.getOrCreateConversation(
            env.sourceDeviceId,
            env.sourceDisplayName,
        )
        val msg = NearbyMessage(
            messageId = env.messageId,
            nearbyConversationId = conv.nearbyConversationId,
            senderDeviceId = env.sourceDeviceId,
            recipientDeviceId = identity.deviceId,
            senderDisplayName = env.sourceDisplayName,
            text = text,
            timestampMs = env.createdAtMs,
            outgoing = false,
            state = NearbyDeliveryState.DELIVERED,
            hopCount = env.hopCount,
            transport = "ble_relay",
            encrypted = true,
        )
        messages.appendLocal(msg, text, incrementUnread = true)
        Log.i(TAG, "MESSAGE delivered via relay id=${env.messageId.take(8)}")
        // The envelope's user hash wins. Otherwise the peer key store's hash is used, or an empty
        // string.
        val senderKey = env.sourceUserHash.ifBlank {
            NearbyPeerKeyStore.get(appContext).get(env.sourceDeviceId)?.userHash.orEmpty()
        }
        engine.emitInboundBridge(
            NearbyInboundEvent(
                messageId = env.messageId,
                text = text,
                senderUserHash = senderKey,
                senderEphemeralId = env.sourceDeviceId,
                timestampMs = env.createdAtMs,
                encrypted = true,
                duplicate = false,
            ),
        )
        // A local message ACK goes to the previous hop, while the reverse ack below targets the
        // original source.
        engine.sendMessageAck(env.messageId, "RECEIVED")
        scope.launch { sendReverseDeliveryAck(env, fromDeviceId) }
    }

    /**
     * Builds a DELIVERED envelope with maxHops 5 that expires 600,000 ms (10 minutes) after now.
     * That envelope is sent only when fromDeviceId is blank; otherwise a relay ACK addressed to
     * the source is sent instead.
     */
    private suspend fun sendReverseDeliveryAck(env: NearbyRelayEnvelope, fromDeviceId: String) {
        val ack = NearbyRelayEnvelope(
            relayId = UUID.randomUUID().toString(),
            messageId = env.messageId,
            sourceDeviceId = identityStore.getOrCreate().deviceId,
            destinationDeviceId = env.sourceDeviceId,
            hopCount = 0,
            maxHops = 5,
            encryptedPayloadB64 = "",
            createdAtMs = System.currentTimeMillis(),
            expiresAtMs = System.currentTimeMillis() + 600_000L,
            relayStatus = "DELIVERED",
        )
        if (fromDeviceId.isNotBlank()) {
            engine.sendRelayAck(env.messageId, "DELIVERED", env.sourceDeviceId)
            Log.i(TAG, "MESSAGE_ACK / reverse RELAY_ACK sent message=${env.messageId.take(8)}")
            return
        }
        engine.sendRelayData(ack)
    }

    /**
     * Status matching ignores case. Unlisted statuses change nothing.
     */
    fun onRelayAck(messageId: String, status: String) {
        when (status.uppercase(Locale.ROOT)) {
            "DELIVERED", "DUPLICATE", "RECEIVED" -> {
                messages.updateState(messageId, NearbyDeliveryState.DELIVERED)
                // If this node still holds a stored copy, DELIVERED is passed back toward the
                // source when a reverse next hop is recorded, and the stored copy is removed
                // either way.
                relayStore.findByMessageId(messageId)?.let { item ->
                    val hint = item.reverseNextHopDeviceId
                    if (hint.isNotBlank()) {
                        engine.sendRelayAck(messageId, "DELIVERED", item.envelope.sourceDeviceId)
                    }
                    relayStore.remove(item.envelope.storeKey)
                }
                Log.i(TAG, "relay ACK delivered message=${messageId.take(8)}")
                _deliveryEvents.tryEmit("delivered")
            }
            "FORWARDED", "ACCEPTED", "STORED", "OK" -> {
                // Any intermediate acceptance marks the message RELAYED without touching
                // relayStore.
                messages.updateState(messageId, NearbyDeliveryState.RELAYED)
                _deliveryEvents.tryEmit("relay_ack")
            }
            "EXPIRED", "REFUSED" -> messages.updateState(messageId, NearbyDeliveryState.PENDING)
        }
    }

    /**
     * Direct-message ACKs only upgrade to DELIVERED. Every other status is ignored.
     */
    private fun onMessageAck(messageId: String, status: String) {
        when (status.uppercase(Locale.ROOT)) {
            "DELIVERED", "DUPLICATE", "RECEIVED" ->
                messages.updateState(messageId, NearbyDeliveryState.DELIVERED)
        }
    }

    private fun persistInboundDirect(ev: NearbyInboundEvent) {
        // A blank ephemeral id falls back to the connected peer. With neither, the message is not
        // stored.
        val peerId = ev.senderEphemeralId.ifBlank { engine.state.value.connectedPeerId.orEmpty() }
        if (peerId.isBlank()) return
        // Repeated message ids are skipped, so the same message arriving again is not stored
        // twice.
        if (messages.hasProcessed(ev.messageId)) return
        val identity = identityStore.getOrCreate()
        // Names come from the matching mesh peer, compared case-insensitively, and otherwise from
        // the connected-peer fields.
        val peerMesh = engine.state.value.meshPeers.find { it.deviceId.equals(peerId, ignoreCase = true) }
        val displayName = peerMesh?.name ?: engine.state.value.connectedPeerName.orEmpty()
        val username = peerMesh?.username ?: engine.state.value.connectedPeerUsername.orEmpty()
        val conv = messages.getOrCreateConversation(
            peerDeviceId = peerId,
            peerDisplayName = displayName,
            peerUsername = username,
            peerUserHash = ev.senderUserHash,
            peerIdentityKeyB64 = if (peerId.equals(engine.state.value.connectedPeerId, ignoreCase = true)) {
                engine.state.value.connectedPeerIdentityKeyB64.orEmpty()
            } else {
                NearbyPeerKeyStore.get(appContext).get(peerId)?.identityKeyB64.orEmpty()
            },
        )
        val msg = NearbyMessage(
            messageId = ev.messageId,
            nearbyConversationId = conv.nearbyConversationId,
            senderDeviceId = peerId,
            recipientDeviceId = identity.deviceId,
            senderDisplayName = displayName,
            text = ev.text,
            timestampMs = ev.timestampMs,
            outgoing = false,
            state = NearbyDeliveryState.DELIVERED,
            transport = "ble_direct",
            encrypted = ev.encrypted,
        )
        messages.appendLocal(msg, ev.text, incrementUnread = true)
    }

    /**
     * Retries each pending outgoing message one after another, using the key stored on its
     * conversation. Results are ignored, since attemptDelivery records the outcome as state.
     */
    private suspend fun flushPendingOutgoing() {
        for (msg in messages.pendingOutgoing()) {
            val key = messages.getConversation(msg.nearbyConversationId)?.peerIdentityKeyB64.orEmpty()
            attemptDelivery(msg, key)
        }
    }

    /**
     * Counts envelopes still held for forwarding.
     */
    fun relayPendingCount(): Int = relayStore.countPending()

    companion object {
        private const val TAG = "FlowChatNearby"
        // Double-checked locking creates one instance per process. The engine passed on the first
        // call is kept, and later engine arguments are ignored.
        @Volatile
        private var instance: NearbyRelayManager? = null

        fun get(context: Context, engine: NearbyBleEngine): NearbyRelayManager =
            instance ?: synchronized(this) {
                instance ?: NearbyRelayManager(context.applicationContext, engine).also {
                    instance = it
                }
            }
    }
}
