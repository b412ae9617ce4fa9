/*
 * Builds and checks signed device announcements. `sign` turns a DeviceIdentity and an owner hash
 * into a JSON object, and `verify` parses such an object back into a TrustedDevice or returns
 * null. Both sides sign or check the same pipe-joined canonical bytes, so any change to
 * `canonicalBytes` stops earlier signed announcements from verifying.
 */
package ru.bridelio.flowchat.crypto

import org.json.JSONObject

/** Signed device announcement.
 *
 *  The announcement is signed with the device's Ed25519 **signing** private key and carries both the
 *  encryption public key (`pk`) and the signing public key (`spk`). [verify] checks the signature against `spk`.
 */
object DeviceAnnounce {
    /**
     * The device id is trimmed, and the owner hash is trimmed and lowercased, so `verify` rebuilds
     * identical bytes from the JSON fields; both keys enter as base64 text.
     */
    fun canonicalBytes(
        deviceId: String,
        ownerUserHash: String,
        encPublicKey: ByteArray,
        signPublicKey: ByteArray
    ): ByteArray = listOf(
        "fc_e2e_announce",
        "1",
        deviceId.trim(),
        ownerUserHash.trim().lowercase(),
        E2ePrimitives.b64(encPublicKey),
        E2ePrimitives.b64(signPublicKey)
    ).joinToString("|").toByteArray(Charsets.UTF_8)

    fun sign(identity: DeviceIdentity, ownerUserHash: String): JSONObject {
        // Fails with IllegalArgumentException when the identity has no 32-byte signing key, such
        // as the default empty array.
        require(identity.signingPrivateKey.size == 32)
        val canonical = canonicalBytes(
            identity.deviceId,
            ownerUserHash,
            identity.publicKey,
            identity.signingPublicKey
        )
        val signature = E2ePrimitives.signEd25519(identity.signingPrivateKey, canonical)
        // `user_hash` is written as given; `verify` trims it and `canonicalBytes` lowercases it,
        // so the signature still matches.
        return JSONObject()
            .put("t", "fc_e2e_announce")
            .put("v", 1)
            .put("device_id", identity.deviceId)
            .put("user_hash", ownerUserHash)
            .put("pk", E2ePrimitives.b64(identity.publicKey))
            .put("spk", E2ePrimitives.b64(identity.signingPublicKey))
            .put("sig", E2ePrimitives.b64(signature))
            .put("name", identity.displayName)
    }

    fun verify(obj: JSONObject): TrustedDevice? {
        if (obj.optString("t") != "fc_e2e_announce") return null
        val deviceId = obj.optString("device_id").trim()
        val ownerUserHash = obj.optString("user_hash").trim()
        // A malformed base64 field rejects the whole announcement with null rather than throwing.
        val publicKey = runCatching { E2ePrimitives.b64d(obj.optString("pk")) }.getOrNull() ?: return null
        val signingPublicKey = runCatching { E2ePrimitives.b64d(obj.optString("spk")) }
            .getOrNull() ?: return null
        val signature = runCatching { E2ePrimitives.b64d(obj.optString("sig")) }.getOrNull() ?: return null
        // Both keys must be 32 bytes; the signature length is left to `verifyEd25519`.
        if (deviceId.isBlank() || ownerUserHash.isBlank() || publicKey.size != 32 || signingPublicKey.size != 32) return null
        val canonical = canonicalBytes(deviceId, ownerUserHash, publicKey, signingPublicKey)
        // The key used is the `spk` from this same object, so success shows only that its holder
        // signed these fields.
        if (!E2ePrimitives.verifyEd25519(signingPublicKey, canonical, signature)) return null
        val now = System.currentTimeMillis()
        // Both timestamps are set to now, and trust starts as UNKNOWN.
        return TrustedDevice(
            deviceId,
            ownerUserHash,
            obj.optString("name"),
            publicKey,
            now,
            now,
            false,
            false,
            identityPublicKey = signingPublicKey,
            trust = TrustState.UNKNOWN
        )
    }
}
