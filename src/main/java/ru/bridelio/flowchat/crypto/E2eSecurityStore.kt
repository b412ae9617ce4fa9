/*
 * Saves and restores trusted peer devices, replay-guard ids and nonces, and recent message
 * plaintexts as one JSON document encrypted by ChatLocalEncryption. save reads the current state
 * out of an E2eChatService and E2eRuntime, and loadInto pushes a stored snapshot back into them.
 * The key names save writes must match the ones loadInto reads, because a missing key silently
 * yields defaults.
 */
package ru.bridelio.flowchat.crypto

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import ru.bridelio.flowchat.data.ChatLocalEncryption

/** Persists trusted peers, replay history, and restart duplicate-plaintext guard. */
class E2eSecurityStore(context: Context) {
    private val file = File(context.filesDir, "e2e/security_state.bin")

    /**
     * Any failure to read, decrypt or parse the file returns before the service is touched, so a
     * damaged file leaves the in-memory state as it was.
     */
    fun loadInto(service: E2eChatService) {
        if (!file.isFile || file.length() == 0L) return
        val root = runCatching {
            JSONObject(ChatLocalEncryption.decryptUtf8(file.readBytes()))
        }.getOrNull() ?: return
        val devices = root.optJSONArray("devices") ?: JSONArray()
        val peers = ArrayList<TrustedDevice>()
        for (i in 0 until devices.length()) {
            // A device entry is dropped only when it is not an object or its pk fails to decode. A
            // bad spk becomes an empty key, and an unknown trust name becomes UNKNOWN.
            val o = devices.optJSONObject(i) ?: continue
            val pk = runCatching { E2ePrimitives.b64d(o.optString("pk")) }.getOrNull() ?: continue
            val spk = runCatching { E2ePrimitives.b64d(o.optString("spk")) }.getOrDefault(ByteArray(0))
            val trust = runCatching { TrustState.valueOf(o.optString("trust", TrustState.UNKNOWN.name)) }
                .getOrDefault(TrustState.UNKNOWN)
            // verified and revoked are derived from trust, so the stored trust name is their only
            // source.
            peers += TrustedDevice(
                deviceId = o.optString("device_id"),
                ownerUserHash = o.optString("user"),
                displayName = o.optString("name"),
                publicKey = pk,
                createdAtMs = o.optLong("created"),
                lastSeenMs = o.optLong("seen"),
                verified = trust == TrustState.VERIFIED,
                revoked = trust == TrustState.REVOKED,
                identityPublicKey = spk,
                trust = trust,
            )
        }
        service.peers.replaceAll(peers)
        val ids = root.optJSONArray("replay_ids") ?: JSONArray()
        val nonces = root.optJSONArray("replay_nonces") ?: JSONArray()
        service.replay.importSnapshot(
            (0 until ids.length()).map { ids.optString(it) },
            (0 until nonces.length()).map { nonces.optString(it) },
        )
        val hist = root.optJSONArray("hist") ?: JSONArray()
        for (i in 0 until hist.length()) {
            val o = hist.optJSONObject(i) ?: continue
            // Ids are trimmed, and both id and text must be non-empty before the plaintext is
            // remembered.
            val mid = o.optString("id").trim()
            val text = o.optString("t")
            if (mid.isNotBlank() && text.isNotEmpty()) {
                E2eRuntime.rememberPlain(mid, text)
            }
        }
    }

    fun save(service: E2eChatService) {
        val devices = JSONArray()
        for (peer in service.peers.all()) {
            devices.put(JSONObject()
                .put("device_id", peer.deviceId)
                .put("user", peer.ownerUserHash)
                .put("name", peer.displayName)
                .put("pk", E2ePrimitives.b64(peer.publicKey))
                .put("spk", if (peer.identityPublicKey.isNotEmpty()) E2ePrimitives.b64(peer.identityPublicKey) else "")
                .put("trust", peer.trust.name)
                .put("created", peer.createdAtMs)
                .put("seen", peer.lastSeenMs))
        }
        val ids = JSONArray()
        for (id in service.replay.exportIds()) ids.put(id)
        val nonces = JSONArray()
        for (nonce in service.replay.exportNonces()) nonces.put(nonce)
        val hist = JSONArray()
        for ((id, text) in E2eRuntime.recentPlains()) {
            hist.put(JSONObject().put("id", id).put("t", text))
        }
        val root = JSONObject()
            .put("v", 1)
            .put("devices", devices)
            .put("replay_ids", ids)
            .put("replay_nonces", nonces)
            .put("hist", hist)
        file.parentFile?.mkdirs()
        // Writing to a temporary file first leaves the old file intact if a write is interrupted
        // and the rename succeeds. If the rename fails, the bytes are copied over the target
        // directly and the temporary file is removed.
        val tmp = File(file.absolutePath + ".tmp")
        tmp.writeBytes(ChatLocalEncryption.encryptUtf8(root.toString()))
        if (!tmp.renameTo(file)) {
            file.writeBytes(tmp.readBytes())
            tmp.delete()
        }
    }
}
