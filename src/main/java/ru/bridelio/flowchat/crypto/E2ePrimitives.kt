package ru.bridelio.flowchat.crypto

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Building blocks of the E2E layer: X25519 agreement, Ed25519 signatures, HKDF-SHA256,
 * AES-256-GCM (12-byte nonce, 128-bit tag), SHA-256 and Base64 (standard alphabet, no line wraps).
 * Keys are raw 32-byte encodings.
 */
object E2ePrimitives {
    private const val KEY_BYTES = 32
    private const val NONCE_BYTES = 12
    private const val GCM_TAG_BITS = 128
    private val random = SecureRandom()

    class X25519KeyPair(val publicKey: ByteArray, val privateKey: ByteArray)

    class Ed25519KeyPair(val publicKey: ByteArray, val privateKey: ByteArray)

    fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    /** Throws [IllegalArgumentException] on bad Base64. */
    fun b64d(s: String): ByteArray = Base64.decode(s, Base64.NO_WRAP)

    fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    fun randomNonce(): ByteArray = ByteArray(NONCE_BYTES).also(random::nextBytes)

    fun newMessageId(): String = UUID.randomUUID().toString()

    /** A fresh X25519 key pair. */
    fun generateIdentity(): X25519KeyPair {
        val priv = X25519PrivateKeyParameters(random)
        return X25519KeyPair(priv.generatePublicKey().encoded, priv.encoded)
    }

    /** A fresh Ed25519 key pair. */
    fun generateSigningKeys(): Ed25519KeyPair {
        val priv = Ed25519PrivateKeyParameters(random)
        return Ed25519KeyPair(priv.generatePublicKey().encoded, priv.encoded)
    }

    /** X25519(privateKey, publicKey); throws [CryptoException] for a malformed or low-order key. */
    fun sharedSecret(privateKey: ByteArray, publicKey: ByteArray): ByteArray {
        if (privateKey.size != KEY_BYTES || publicKey.size != KEY_BYTES) throw CryptoException("bad_key")
        val agreement = X25519Agreement()
        agreement.init(X25519PrivateKeyParameters(privateKey, 0))
        val out = ByteArray(agreement.agreementSize)
        // BouncyCastle refuses an all-zero result, which a low-order public key gives.
        runCatching { agreement.calculateAgreement(X25519PublicKeyParameters(publicKey, 0), out, 0) }
            .getOrElse { throw CryptoException("bad_key") }
        return out
    }

    fun hkdfSha256(ikm: ByteArray, salt: ByteArray, length: Int, info: ByteArray = ByteArray(0)): ByteArray {
        val hkdf = HKDFBytesGenerator(SHA256Digest())
        hkdf.init(HKDFParameters(ikm, salt, info))
        return ByteArray(length).also { hkdf.generateBytes(it, 0, length) }
    }

    /**
     * AES-256 key for one direction and key version: both ends pass the same sender, recipient and
     * version, so the two derive the same key from the same shared secret.
     */
    fun sessionKey(sharedSecret: ByteArray, senderDevice: String, recipientDevice: String, keyVersion: Int): ByteArray =
        hkdfSha256(
            sharedSecret,
            "fce2e-session|v1".toByteArray(Charsets.UTF_8),
            KEY_BYTES,
            "$senderDevice|$recipientDevice|$keyVersion".toByteArray(Charsets.UTF_8)
        )

    /** Ciphertext followed by the 16-byte tag. */
    fun aesGcmEncrypt(key: ByteArray, nonce: ByteArray, plaintext: ByteArray, aad: ByteArray): ByteArray =
        gcm(Cipher.ENCRYPT_MODE, key, nonce, aad).doFinal(plaintext)

    /** Throws (AEADBadTagException) when the key, nonce, aad or ciphertext do not match. */
    fun aesGcmDecrypt(key: ByteArray, nonce: ByteArray, ciphertext: ByteArray, aad: ByteArray): ByteArray =
        gcm(Cipher.DECRYPT_MODE, key, nonce, aad).doFinal(ciphertext)

    private fun gcm(mode: Int, key: ByteArray, nonce: ByteArray, aad: ByteArray): Cipher {
        if (key.size != KEY_BYTES || nonce.size != NONCE_BYTES) throw CryptoException("bad_key")
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(GCM_TAG_BITS, nonce))
            updateAAD(aad)
        }
    }

    fun signEd25519(privateKey: ByteArray, message: ByteArray): ByteArray {
        val signer = Ed25519Signer()
        signer.init(true, Ed25519PrivateKeyParameters(privateKey, 0))
        signer.update(message, 0, message.size)
        return signer.generateSignature()
    }

    fun verifyEd25519(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
        if (publicKey.size != KEY_BYTES || signature.size != 64) return false
        val verifier = Ed25519Signer()
        verifier.init(false, Ed25519PublicKeyParameters(publicKey, 0))
        verifier.update(message, 0, message.size)
        return verifier.verifySignature(signature)
    }

    /** First 16 bytes of SHA-256 over the key, uppercase hex in groups of four. */
    fun fingerprint(publicKey: ByteArray): String = groups(sha256(publicKey))

    /** As [fingerprint], over the signing key followed by the encryption key. */
    fun identityFingerprint(signingPublicKey: ByteArray, publicKey: ByteArray): String =
        groups(sha256(signingPublicKey + publicKey))

    private fun groups(digest: ByteArray): String =
        digest.take(16).joinToString("") { "%02X".format(it) }.chunked(4).joinToString(" ")
}

/** [ifEmpty] for key material: [defaultValue] when this array is empty. */
internal inline fun ByteArray.ifEmpty(defaultValue: () -> ByteArray): ByteArray =
    if (isEmpty()) defaultValue() else this
