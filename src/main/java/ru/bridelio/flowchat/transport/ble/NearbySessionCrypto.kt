/*
 * Handles the handshake and message encryption for a single nearby peer. A HELLO is built as
 * compact JSON carrying the local X25519 public key with profile, capability and route hints, and
 * the peer's HELLO is parsed back into HelloInfo. After the keys are exchanged, establishWithPeer
 * derives a session key from the shared secret, salted with both ephemeral ids. encrypt and
 * decrypt need that key and return null until it exists. The three atomic references are the only
 * shared state, and resetSession clears all of them, so the next HELLO advertises a new key pair.
 */
package ru.bridelio.flowchat.transport.ble

import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject
import ru.bridelio.flowchat.crypto.E2ePrimitives

/**
 * Session crypto for one nearby peer after HELLO.
 *
 * Uses [E2ePrimitives] (X25519 + HKDF-SHA256 + AES-GCM) with a session-local transcript salt
 * derived from both ephemeral ids.
 *
 * ## Resync
 * [resetSession] clears the local key pair, the peer key and the session key.
 */
class NearbySessionCrypto {

    /** Local X25519 key pair; regenerated after [resetSession]. */
    private val localPair = AtomicReference<E2ePrimitives.X25519KeyPair?>(null)

    /** Derived AES-256-GCM session key; null until [establishWithPeer] succeeds. */
    private val sessionKey = AtomicReference<ByteArray?>(null)

    /** Raw X25519 public key of the bound peer (defensive copy). */
    private val peerPublicKey = AtomicReference<ByteArray?>(null)

    /**
     * One entry of the HELLO "rt" array; when parsed, nodeId is non-empty and hops is clamped to
     * 1..5.
     */
    data class RouteHint(
        val nodeId: String,
        val hops: Int,
        val internetGateway: Boolean = false,
        val userHash: String = "",
    )

    /**
     * Decoded peer HELLO; capability codes are expanded to long names, and a parsed publicKey is
     * always 32 bytes.
     */
    data class HelloInfo(
        val displayName: String,
        val username: String,
        val userHash: String,
        val publicKey: ByteArray,
        val protocolName: String,
        val capabilities: Set<String>,
        val mtuHint: Int,
        val identityPublicKeyB64: String = "",
        val peerGossip: List<Pair<String, String>> = emptyList(),
        val routeHints: List<RouteHint> = emptyList(),
        val internetAdvertised: Boolean = false,
        /** Profile metadata version (`pv`). */
        val profileVersion: Int = 0,
        /** Hash of avatar metadata. */
        val avatarHash: String = "",
        /** `VISIBLE` or `HIDDEN`. */
        val profileVisibility: String = "VISIBLE",
    )

    /**
     * Returns the stored pair or creates one; when two threads race, compareAndSet keeps only the
     * first stored pair, the loser discards its own and returns the winner's, so all callers share
     * one pair.
     */
    fun ensureLocalKey(): E2ePrimitives.X25519KeyPair {
        localPair.get()?.let { return it }
        val fresh = E2ePrimitives.generateIdentity()
        if (!localPair.compareAndSet(null, fresh)) {
            return localPair.get()!!
        }
        return fresh
    }

    /**
     * After this, isReady is false and the next ensureLocalKey makes a new pair, so the old
     * session key cannot be derived again.
     */
    fun resetSession() {
        sessionKey.set(null)
        peerPublicKey.set(null)
        localPair.set(null)
    }

    /**
     * Produces UTF-8 JSON with short keys; it calls ensureLocalKey so the advertised "k" matches
     * the private key establishWithPeer later uses.
     */
    fun buildHelloPayload(
        displayName: String,
        username: String = "",
        userHash: String = "",
        capabilities: List<String> = FcBleProtocol.DEFAULT_CAPABILITIES,
        relayAdvertised: Boolean = false,
        internetAdvertised: Boolean = false,
        identityPublicKeyB64: String = "",
        peerGossip: List<Pair<String, String>> = emptyList(),
        routeHints: List<RouteHint> = emptyList(),
        profileVersion: Int = 0,
        avatarHash: String = "",
        profileVisibility: String = "VISIBLE",
    ): ByteArray {
        val pair = ensureLocalKey()
        // The linked set drops duplicates; RELAY is always added, and INTERNET follows
        // internetAdvertised alone, whatever the capabilities list says.
        val caps = linkedSetOf<String>()
        caps.addAll(capabilities)
        caps.add("RELAY")
        if (internetAdvertised) {
            caps.add("INTERNET")
        } else {
            caps.remove("INTERNET")
        }
        // Public nearby label: prefer explicit short display name, then username — never userHash / FC- ids.
        val nearbyDisplay = displayName.trim().take(24)
        // Example: displayName "FC-12" and username "@user1" give "user1"; both blank give
        // "FlowChat".
        val publicDisplay = when {
            nearbyDisplay.isNotBlank() && !nearbyDisplay.startsWith("FC-", ignoreCase = true) -> nearbyDisplay
            username.trim().removePrefix("@").take(24).isNotBlank() -> username.trim().removePrefix("@").take(24)
            else -> "FlowChat"
        }
        // Known capabilities become one-letter codes in the fixed order M, A, E, R, I, whatever
        // the input order; unknown names are not sent while any code matched.
        val capCodes = buildList {
            if (caps.contains("MESSAGES") || caps.contains("MSG")) add("M")
            if (caps.contains("ACK")) add("A")
            if (caps.contains("ENCRYPTION")) add("E")
            if (caps.contains("RELAY")) add("R")
            if (caps.contains("INTERNET")) add("I")
        }.ifEmpty { caps.map { it.take(3) } }
        val obj = JSONObject()
            .put("v", 1)
            .put("p", "N1")
            .put("n", publicDisplay)
            .put("u", username.trim().removePrefix("@").take(24))
            .put("h", userHash.trim().take(64))
            .put("k", E2ePrimitives.b64(pair.publicKey))
            .put("c", JSONArray(capCodes))
            .put("ig", if (internetAdvertised) 1 else 0)
        if (identityPublicKeyB64.isNotBlank()) {
            obj.put("ik", identityPublicKeyB64.trim())
        }
        if (peerGossip.isNotEmpty()) {
            val arr = JSONArray()
            // Only the first gossip pair is considered; it is skipped if either part is blank, and
            // "pk" is written only when an entry survives.
            for ((uh, ik) in peerGossip.take(1)) {
                if (uh.isBlank() || ik.isBlank()) continue
                arr.put(JSONObject().put("id", uh.take(8)).put("ik", ik))
            }
            if (arr.length() > 0) obj.put("pk", arr)
        }
        if (routeHints.isNotEmpty()) {
            val arr = JSONArray()
            // At most three hints are sent, with the id cut to 12 and the user hash to 16
            // characters; hops are written as given.
            for (hint in routeHints.take(3)) {
                arr.put(
                    JSONObject()
                        .put("id", hint.nodeId.take(12))
                        .put("hp", hint.hops)
                        .put("ig", if (hint.internetGateway) 1 else 0)
                        .put("uh", hint.userHash.take(16)),
                )
            }
            if (arr.length() > 0) obj.put("rt", arr)
        }
        if (profileVersion > 0) obj.put("pv", profileVersion)
        // A hidden profile sends no avatar hash, and "vis" is written only for HIDDEN, since the
        // parser treats a missing value as VISIBLE.
        if (avatarHash.isNotBlank() && profileVisibility != "HIDDEN") {
            obj.put("ah", avatarHash.take(16))
        }
        if (profileVisibility == "HIDDEN") obj.put("vis", "H")
        return obj.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * Returns null for an empty payload, for a key not of 32 bytes, and for any exception while
     * reading, such as malformed JSON or a missing "k", through runCatching.
     */
    fun parseHelloPayload(payload: ByteArray): HelloInfo? {
        if (payload.isEmpty()) return null
        return runCatching {
            val json = JSONObject(String(payload, Charsets.UTF_8))
            val displayName = json.optString("n").trim()
            val username = json.optString("u").trim().removePrefix("@")
            val userHash = json.optString("h").trim()
            val keyB64 = json.getString("k")
            val publicKey = E2ePrimitives.b64d(keyB64)
            // The lambda is inline, so this returns null from parseHelloPayload itself.
            if (publicKey.size != 32) return null
            // Accepts "c" or the long key "caps"; short codes and long names both map to long
            // names, and unknown strings are kept as they are.
            val capsArr = json.optJSONArray("c") ?: json.optJSONArray("caps")
            val caps = mutableSetOf<String>()
            if (capsArr != null) {
                for (i in 0 until capsArr.length()) {
                    val raw = capsArr.optString(i).trim()
                    val cap = when (raw) {
                        "M", "MSG", "MESSAGES" -> "MESSAGES"
                        "A", "ACK" -> "ACK"
                        "E", "ENCRYPTION" -> "ENCRYPTION"
                        "R", "RELAY" -> "RELAY"
                        "I", "INTERNET" -> "INTERNET"
                        else -> raw
                    }
                    if (cap.isNotEmpty()) caps.add(cap)
                }
            } else {
                // A HELLO with no capability array is assumed to have the default set.
                caps.addAll(FcBleProtocol.DEFAULT_CAPABILITIES)
            }
            val peerGossip = buildList {
                val pkArr = json.optJSONArray("pk")
                if (pkArr != null) {
                    for (i in 0 until pkArr.length()) {
                        val entry = pkArr.optJSONObject(i) ?: continue
                        val id = entry.optString("id").trim()
                        val ik = entry.optString("ik").trim()
                        if (id.isNotEmpty() && ik.isNotEmpty()) add(id to ik)
                    }
                }
            }
            val routeHints = buildList {
                val rtArr = json.optJSONArray("rt")
                if (rtArr != null) {
                    for (i in 0 until rtArr.length()) {
                        val entry = rtArr.optJSONObject(i) ?: continue
                        val nodeId = entry.optString("id").trim()
                        if (nodeId.isEmpty()) continue
                        add(
                            RouteHint(
                                nodeId = nodeId,
                                hops = entry.optInt("hp", 1).coerceIn(1, 5),
                                internetGateway = entry.optInt("ig", 0) == 1,
                                userHash = entry.optString("uh").trim(),
                            ),
                        )
                    }
                }
            }
            // An explicit "ig" wins; without it the flag follows INTERNET in caps. Example:
            // "c":["R","I"] with "ig":0 gives false, yet INTERNET stays in caps because nothing
            // here removes it.
            val internetAdvertised = json.optInt("ig", if (caps.contains("INTERNET")) 1 else 0) == 1
            if (internetAdvertised) caps.add("INTERNET")
            val profileVisibility = when (json.optString("vis").trim().uppercase()) {
                "H", "HIDDEN" -> "HIDDEN"
                else -> "VISIBLE"
            }
            // Receive limits (48, 32, 64 characters) are wider than the sender's 24; protocolName
            // falls back from "p" to "proto" to "FC-BLE/1", and mtuHint is 400 unless the peer
            // sends "mtuHint", which buildHelloPayload never writes.
            HelloInfo(
                displayName = displayName.take(48),
                username = username.take(32),
                userHash = userHash.take(64),
                publicKey = publicKey,
                protocolName = json.optString("p").ifBlank {
                    json.optString("proto").ifBlank { "FC-BLE/1" }
                },
                capabilities = caps,
                mtuHint = json.optInt("mtuHint", 400),
                identityPublicKeyB64 = json.optString("ik").trim(),
                peerGossip = peerGossip,
                routeHints = routeHints,
                internetAdvertised = internetAdvertised,
                profileVersion = json.optInt("pv", 0),
                avatarHash = json.optString("ah").trim(),
                profileVisibility = profileVisibility,
            )
        }.getOrNull()
    }

    /**
     * A peer key that is not 32 bytes is refused before anything is stored; a copy of it is stored
     * otherwise.
     */
    fun establishWithPeer(localEphemeralId: String, peerEphemeralId: String, peerPub: ByteArray): Boolean {
        val local = ensureLocalKey()
        if (peerPub.size != 32) return false
        peerPublicKey.set(peerPub.copyOf())
        val ss = E2ePrimitives.sharedSecret(local.privateKey, peerPub)
        // Sorting the ids gives both peers the same salt even though each passes its own id first;
        // ids "b7" and "a3" both yield "...|a3|b7".
        val salt = "FlowChat-Nearby-v1|${minOf(localEphemeralId, peerEphemeralId)}|${maxOf(localEphemeralId, peerEphemeralId)}".toByteArray(Charsets.UTF_8)
        // The 32-byte output is the AES-256-GCM key used by encrypt and decrypt.
        val key = E2ePrimitives.hkdfSha256(ss, salt, 32)
        sessionKey.set(key)
        return true
    }

    fun isReady(): Boolean = sessionKey.get() != null

    /**
     * Output is the 12-byte nonce followed by the AES-GCM output; null before a key is
     * established.
     */
    fun encrypt(messageId: String, plaintext: ByteArray): ByteArray? {
        val key = sessionKey.get() ?: return null
        val nonce = E2ePrimitives.randomNonce()
        val aad = ("fcnearby|v1|$messageId").toByteArray(Charsets.UTF_8)
        // A new random nonce per call; the message id is bound as associated data, so decrypting
        // under another id fails.
        return nonce + E2ePrimitives.aesGcmEncrypt(key, nonce, plaintext, aad)
    }

    fun decrypt(messageId: String, wire: ByteArray): ByteArray? {
        val key = sessionKey.get() ?: return null
        // The first 12 bytes are read as the nonce, so at least one more byte must follow.
        if (wire.size <= 12) return null
        val nonce = wire.copyOfRange(0, 12)
        val ct = wire.copyOfRange(12, wire.size)
        val aad = ("fcnearby|v1|$messageId").toByteArray(Charsets.UTF_8)
        // A wrong key, altered bytes or a mismatched message id fail authentication and come back
        // as null, not an exception.
        return runCatching { E2ePrimitives.aesGcmDecrypt(key, nonce, ct, aad) }.getOrNull()
    }
}
