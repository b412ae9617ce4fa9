package ru.bridelio.flowchat.crypto

import android.content.Context
import android.os.Build
import java.io.File
import java.util.UUID
import org.json.JSONObject
import ru.bridelio.flowchat.data.ChatLocalEncryption

/**
 * Process-wide E2E state: this device's [DeviceIdentity] (kept in `filesDir/e2e/identity.bin`),
 * the [E2eChatService] around it with its peers and replay history (kept by [E2eSecurityStore]),
 * the send policy and the plaintexts of recent messages by message id.
 *
 * The plaintext record serves messages this device already opened or sent: a re-delivered
 * envelope (history reload, own outgoing copies, which carry no part for this device) is shown
 * from it, while [open] rejects a packet whose id or nonce was already seen.
 */
object E2eRuntime {
    private const val MAX_PLAINS = 100

    @Volatile private var service: E2eChatService? = null
    @Volatile private var store: E2eSecurityStore? = null
    @Volatile private var policy: E2ePolicy = E2ePolicy.Automatic
    private val plains = LinkedHashMap<String, String>(MAX_PLAINS, 0.75f, true)

    /** Media cache blobs are stored encrypted once the runtime, and with it the Keystore key, is up. */
    @Volatile var encryptedCache: Boolean = false
        private set

    /** Loads or creates the identity and restores the saved security state; once per process. */
    @Synchronized
    fun ensure(context: Context): E2eChatService {
        service?.let { return it }
        val identity = loadOrCreateIdentity(File(context.filesDir, "e2e/identity.bin"))
        val svc = E2eChatService(identity)
        val st = E2eSecurityStore(context)
        st.loadInto(svc)
        store = st
        service = svc
        encryptedCache = true
        return svc
    }

    fun get(): E2eChatService? = service

    fun setPolicy(policy: E2ePolicy) {
        this.policy = policy
    }

    /**
     * Seals for every device of [recipientUserHash] and this user's other devices when keys are
     * known; otherwise sends plaintext under [E2ePolicy.Automatic] and blocks under
     * [E2ePolicy.Require]. A blank recipient (group or self chat) always goes as plaintext.
     */
    fun decideOutgoing(recipientUserHash: String, plaintext: String, selfUserHash: String): SealDecision {
        if (recipientUserHash.isBlank()) return SealDecision.Legacy(plaintext)
        val svc = service
        if (svc == null || !svc.canEncryptTo(recipientUserHash)) {
            return if (policy == E2ePolicy.Require) SealDecision.Blocked else SealDecision.Legacy(plaintext)
        }
        val ownDevices = if (selfUserHash.isBlank()) emptyList()
        else svc.peers.devicesForUser(selfUserHash).filter { it.deviceId != svc.identity.deviceId }
        val wire = svc.seal(recipientUserHash, plaintext, ownDevices)
        // This device has no part in its own envelope, so it keeps the text to show and share.
        MessageEnvelope.parse(wire)?.let { rememberPlain(it.messageId, plaintext) }
        save(svc)
        return SealDecision.Encrypted(wire)
    }

    /** Opens a freshly received wire; a packet whose id or nonce was already seen is a replay. */
    fun open(wire: String, senderUserHash: String): E2eChatService.OpenResult {
        if (!MessageEnvelope.isEnvelope(wire)) return E2eChatService.OpenResult.Legacy(wire)
        val svc = service ?: return E2eChatService.OpenResult.Undecryptable
        val env = MessageEnvelope.parse(wire) ?: return E2eChatService.OpenResult.Undecryptable
        if (!svc.replay.validate(env)) return E2eChatService.OpenResult.Undecryptable
        val result = svc.open(wire, senderUserHash)
        if (result is E2eChatService.OpenResult.Plain) save(svc)
        return result
    }

    /**
     * Text of an incoming message and whether it was decrypted: the recorded plaintext for an
     * envelope already opened or sent here, else [open]; a wire that cannot be opened comes back
     * unchanged, so it can be retried once keys arrive.
     */
    fun decodeIncoming(wire: String, senderUserHash: String): Pair<String, Boolean> {
        MessageEnvelope.parse(wire)?.let { env -> plainFor(env.messageId)?.let { return it to true } }
        return when (val r = open(wire, senderUserHash)) {
            is E2eChatService.OpenResult.Legacy -> r.text to false
            is E2eChatService.OpenResult.Plain -> {
                rememberPlain(r.messageId, r.text)
                r.text to true
            }
            E2eChatService.OpenResult.Undecryptable -> wire to false
        }
    }

    /** Seals [plaintext] for one device only (history sharing); null when that is not possible. */
    fun sealToDevice(peer: TrustedDevice, plaintext: String): String? {
        val svc = service ?: return null
        if (!peer.canEncrypt() || peer.publicKey.size != 32) return null
        return MessageCrypto.encrypt(
            identity = svc.identity,
            recipients = listOf(peer),
            plaintext = plaintext.toByteArray(Charsets.UTF_8),
            messageId = E2ePrimitives.newMessageId(),
            // History copies stand outside the chat's message sequence.
            sequence = 0L,
            keyVersion = svc.sessions.currentVersion(peer.ownerUserHash, peer.deviceId),
            sessions = svc.sessions,
        ).toWire()
    }

    @Synchronized
    fun rememberPlain(messageId: String, text: String) {
        if (messageId.isBlank()) return
        plains[messageId] = text
        while (plains.size > MAX_PLAINS) plains.remove(plains.keys.first())
    }

    /** (message id, plaintext) pairs, least recently used first. */
    @Synchronized
    fun recentPlains(): List<Pair<String, String>> = plains.map { it.key to it.value }

    @Synchronized
    private fun plainFor(messageId: String): String? = if (messageId.isBlank()) null else plains[messageId]

    @Synchronized
    private fun save(svc: E2eChatService) {
        store?.save(svc)
    }

    private fun loadOrCreateIdentity(file: File): DeviceIdentity {
        if (file.isFile && file.length() > 0L) {
            val o = JSONObject(ChatLocalEncryption.decryptUtf8(file.readBytes()))
            return DeviceIdentity(
                deviceId = o.getString("device_id"),
                publicKey = E2ePrimitives.b64d(o.getString("pk")),
                privateKey = E2ePrimitives.b64d(o.getString("sk")),
                displayName = o.optString("name"),
                signingPublicKey = E2ePrimitives.b64d(o.getString("spk")),
                signingPrivateKey = E2ePrimitives.b64d(o.getString("ssk")),
            )
        }
        val enc = E2ePrimitives.generateIdentity()
        val sign = E2ePrimitives.generateSigningKeys()
        val identity = DeviceIdentity(
            deviceId = UUID.randomUUID().toString(),
            publicKey = enc.publicKey,
            privateKey = enc.privateKey,
            displayName = Build.MODEL.orEmpty().trim(),
            signingPublicKey = sign.publicKey,
            signingPrivateKey = sign.privateKey,
        )
        val o = JSONObject()
            .put("device_id", identity.deviceId)
            .put("pk", E2ePrimitives.b64(identity.publicKey))
            .put("sk", E2ePrimitives.b64(identity.privateKey))
            .put("spk", E2ePrimitives.b64(identity.signingPublicKey))
            .put("ssk", E2ePrimitives.b64(identity.signingPrivateKey))
            .put("name", identity.displayName)
        file.parentFile?.mkdirs()
        file.writeBytes(ChatLocalEncryption.encryptUtf8(o.toString()))
        return identity
    }
}
