/*
 * Creates the client key material for a push subscription: a fresh P-256 key pair whose public
 * point is serialized uncompressed, plus a 16-byte random auth secret, both passed through
 * FlowChatJdkCompat.encodeBase64UrlNoPad into PushSubscriptionKeys.
 */
package ru.bridelio.flowchat.data

import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

object PushSubscriptionCrypto {
    private val secureRandom = SecureRandom()

    fun generateSubscriptionKeys(): PushSubscriptionKeys {
        val keyPairGenerator = KeyPairGenerator.getInstance("EC")
        keyPairGenerator.initialize(ECGenParameterSpec("secp256r1"), secureRandom)
        val keyPair = keyPairGenerator.generateKeyPair()
        val publicKey = keyPair.public as? ECPublicKey
            ?: throw IllegalStateException("Generated key is not an EC public key")

        val uncompressedPointBytes = buildUncompressedPoint(publicKey)
        val authSecret = randomBytes(AUTH_SECRET_BYTES)

        return PushSubscriptionKeys(
            p256dh = FlowChatJdkCompat.encodeBase64UrlNoPad(uncompressedPointBytes),
            auth = FlowChatJdkCompat.encodeBase64UrlNoPad(authSecret)
        )
    }

    private fun buildUncompressedPoint(publicKey: ECPublicKey): ByteArray {
        val point = publicKey.w
        val x = normalizeBigIntegerBytes(point.affineX)
        val y = normalizeBigIntegerBytes(point.affineY)
        // The result is 65 bytes: the 0x04 uncompressed-point marker, then X and Y at a fixed 32
        // bytes each.
        return byteArrayOf(UNCOMPRESSED_POINT_PREFIX) + x + y
    }

    /**
     * BigInteger.toByteArray is signed and minimal, so a coordinate with its top bit set comes
     * back as 33 bytes whose leading zero is dropped, and a small one of, say, 31 bytes is
     * left-padded with one zero byte.
     */
    private fun normalizeBigIntegerBytes(value: BigInteger): ByteArray {
        val raw = value.toByteArray()
        return when {
            raw.size == 32 -> raw
            raw.size > 32 -> raw.copyOfRange(raw.size - 32, raw.size)
            else -> ByteArray(32 - raw.size) + raw
        }
    }

    private fun randomBytes(size: Int): ByteArray = ByteArray(size).also(secureRandom::nextBytes)

    private const val AUTH_SECRET_BYTES = 16
    private const val UNCOMPRESSED_POINT_PREFIX: Byte = 0x04
}
