/*
 * Seals and opens text for one destination node: both sides feed the local private key and the
 * peer's public key to sharedSecret, then expand the result with HKDF-SHA256 under an info string
 * ending in the messageId. The same messageId also goes into the AAD, so a payload opened under a
 * different id fails. Sealing prepends the sender public key and nonce, and opening slices them
 * back out. The b64 helpers carry the bytes as text.
 */
package ru.bridelio.flowchat.transport.ble

import android.util.Base64
import ru.bridelio.flowchat.crypto.E2ePrimitives
import ru.bridelio.flowchat.data.nearby.NearbyIdentityStore

/**
 * Gateway destination E2E: text is encrypted to the destination node public key.
 * Wire format: senderPub(32) || nonce(12) || AES-GCM(ct||tag).
 */
object NearbyDestinationCrypto {
    private const val INFO_PREFIX = "FlowChat-Nearby-Dest-v1|"

    fun sealForDestination(
        localIdentity: NearbyIdentityStore.Identity,
        destinationPublicKey: ByteArray,
        messageId: String,
        plaintext: ByteArray,
    ): ByteArray? {
        // Any key length other than 32 bytes returns null before any crypto runs.
        if (destinationPublicKey.size != 32) return null
        val shared = E2ePrimitives.sharedSecret(localIdentity.privateKey, destinationPublicKey)
        val key = E2ePrimitives.hkdfSha256(
            shared,
            (INFO_PREFIX + messageId).toByteArray(),
            32,
        )
        val nonce = E2ePrimitives.randomNonce()
        val aad = "fcnearby-dest|v1|$messageId".toByteArray()
        val ct = E2ePrimitives.aesGcmEncrypt(key, nonce, plaintext, aad)
        // openForSelf reads this layout at fixed offsets: bytes 0..31 are the sender key, 32..43
        // the nonce and the rest the ciphertext.
        return localIdentity.publicKey + nonce + ct
    }

    fun openForSelf(
        localIdentity: NearbyIdentityStore.Identity,
        messageId: String,
        sealed: ByteArray,
    ): ByteArray? {
        // There must be at least one byte after the 44-byte header, so a 44-byte input returns
        // null.
        if (sealed.size <= 32 + 12) return null
        val senderPub = sealed.copyOfRange(0, 32)
        val nonce = sealed.copyOfRange(32, 44)
        val ct = sealed.copyOfRange(44, sealed.size)
        // The local private key is paired with the sender key carried in the payload, mirroring
        // the pairing used when sealing.
        val shared = E2ePrimitives.sharedSecret(localIdentity.privateKey, senderPub)
        val key = E2ePrimitives.hkdfSha256(
            shared,
            (INFO_PREFIX + messageId).toByteArray(),
            32,
        )
        val aad = "fcnearby-dest|v1|$messageId".toByteArray()
        // Any exception from decryption becomes null.
        return runCatching { E2ePrimitives.aesGcmDecrypt(key, nonce, ct, aad) }.getOrNull()
    }

    fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
    /**
     * Malformed Base64 returns null instead of throwing.
     */
    fun b64d(s: String): ByteArray? = runCatching { Base64.decode(s, Base64.NO_WRAP) }.getOrNull()
}
