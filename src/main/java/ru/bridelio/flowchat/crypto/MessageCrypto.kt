/*
 * Encrypts one plaintext separately for each non-revoked recipient device under a per-pair session
 * key, and decrypts the part addressed to this device. encrypt and decrypt must agree on the AAD
 * layout, the algorithm name and the sender-then-recipient id order given to key derivation, or
 * the GCM check fails. decrypt consults the ReplayGuard before trying any part and commits the
 * envelope only after a part decrypts.
 */
package ru.bridelio.flowchat.crypto

/** Per-recipient X25519 sealed envelopes bound to messageId/sender/recipient/version/keyVersion. */
object MessageCrypto {
    /**
     * Example: aad("m1", "A", "B", 2) gives the UTF-8 bytes of "fce2e|v1|m1|A|B|2". A change to
     * any of these fields on one side makes AES-GCM authentication fail on the other.
     */
    fun aad(messageId: String, senderDevice: String, recipientDevice: String, keyVersion: Int, version: Int = 1): ByteArray =
        "fce2e|v$version|$messageId|$senderDevice|$recipientDevice|$keyVersion".toByteArray(Charsets.UTF_8)

    fun encrypt(
        identity: DeviceIdentity,
        recipients: List<TrustedDevice>,
        plaintext: ByteArray,
        messageId: String,
        sequence: Long,
        keyVersion: Int = 1,
        sessions: SessionKeyStore? = null,
    ): MessageEnvelope {
        if (recipients.isEmpty()) throw CryptoException("no recipients")
        // Revoked peers get no part. When a SessionKeyStore is given it supplies the key;
        // otherwise a key is derived directly.
        val parts = recipients.filter { !it.revoked }.map { peer ->
            val key = sessions?.getOrDerive(identity, peer, keyVersion, identity.deviceId, peer.deviceId)
                ?: derive(identity, peer, keyVersion)
            // A new random nonce is drawn for every part, since the same session key is reused
            // across messages.
            val nonce = E2ePrimitives.randomNonce()
            val a = aad(messageId, identity.deviceId, peer.deviceId, keyVersion)
            val ciphertext = E2ePrimitives.aesGcmEncrypt(key, nonce, plaintext, a)
            EnvelopePart(peer.deviceId, keyVersion, nonce, ciphertext)
        }
        if (parts.isEmpty()) throw CryptoException("no active recipients")
        return MessageEnvelope(
            version = 1,
            messageId = messageId,
            senderDevice = identity.deviceId,
            senderPublicKey = identity.publicKey,
            timestampMs = System.currentTimeMillis(),
            sequence = sequence,
            algorithm = "x25519-hkdf-aes256gcm",
            parts = parts,
        )
    }

    fun decrypt(
        identity: DeviceIdentity,
        envelope: MessageEnvelope,
        replay: ReplayGuard,
        sessions: SessionKeyStore,
        senderHint: TrustedDevice? = null,
    ): ByteArray {
        // allowSeen lets an already-seen envelope pass so that it can be decrypted again.
        // duplicate then keeps it from being committed twice.
        if (!replay.validate(envelope, allowSeen = true)) throw CryptoException("replay")
        if (envelope.algorithm != "x25519-hkdf-aes256gcm") throw CryptoException("alg")
        // A message id already known to the guard is not committed again.
        val duplicate = replay.hasId(envelope.messageId)
        // A sender hint counts only when its device id matches and it has a key. In that case, a
        // revoked hint or a different key in the envelope aborts decryption.
        val knownSender = senderHint?.takeIf { it.deviceId == envelope.senderDevice && it.publicKey.isNotEmpty() }
        if (knownSender != null) {
            if (knownSender.revoked) throw CryptoException("sender_revoked")
            if (envelope.senderPublicKey.isNotEmpty() && !envelope.senderPublicKey.contentEquals(knownSender.publicKey)) {
                throw CryptoException("sender_key_mismatch")
            }
        }
        // The key is chosen in this order: the matched hint's key, then the envelope's key, then
        // any hint key, else an empty key.
        val senderKey = knownSender?.publicKey ?: envelope.senderPublicKey.ifEmpty { senderHint?.publicKey ?: ByteArray(0) }
        val peer = TrustedDevice(
            deviceId = envelope.senderDevice,
            ownerUserHash = senderHint?.ownerUserHash ?: "",
            displayName = senderHint?.displayName ?: "",
            publicKey = senderKey,
            createdAtMs = envelope.timestampMs,
            lastSeenMs = envelope.timestampMs,
            verified = knownSender?.verified == true,
            revoked = false,
        )
        val failures = ArrayList<String>()
        for (part in envelope.parts) {
            // Parts for other devices are skipped, and parts with a blank recipient are tried. The
            // first part that authenticates wins; if none does, the call throws.
            if (part.recipientDevice.isNotBlank() && part.recipientDevice != identity.deviceId) continue
            val key = sessions.getOrDerive(identity, peer, part.keyVersion, envelope.senderDevice, identity.deviceId)
            val a = aad(envelope.messageId, envelope.senderDevice, identity.deviceId, part.keyVersion)
            val result = runCatching { E2ePrimitives.aesGcmDecrypt(key, part.nonce, part.ciphertext, a) }
            if (result.isSuccess) {
                if (!duplicate) replay.commit(envelope)
                return result.getOrThrow()
            }
            failures += result.exceptionOrNull()?.javaClass?.simpleName ?: ""
        }
        throw CryptoException("decrypt_failed")
    }

    private fun derive(identity: DeviceIdentity, peer: TrustedDevice, keyVersion: Int): ByteArray {
        val shared = E2ePrimitives.sharedSecret(identity.privateKey, peer.publicKey)
        return E2ePrimitives.sessionKey(shared, identity.deviceId, peer.deviceId, keyVersion)
    }
}
