/*
 * Encrypts and decrypts bytes with AES-GCM under a 256-bit Android Keystore key, which is created
 * on first use and looked up on every call. Encrypt puts the cipher-chosen IV ahead of the
 * ciphertext and tag, and decrypt splits the blob at the same offset. The file and UTF-8 helpers
 * only wrap these two.
 */
package ru.bridelio.flowchat.data

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * At-rest cache encryption (Android Keystore + AES-GCM).
 * File format: [12 byte IV][ciphertext+tag].
 */
object ChatLocalEncryption {
    private const val KEYSTORE = "AndroidKeyStore"
    /**
     * Changing this alias would make a new key be generated, so blobs written under the old key
     * could no longer be decrypted.
     */
    private const val KEY_ALIAS = "flowchat_local_cache_v1"
    private const val GCM_TAG_BITS = 128
    private const val IV_BYTES = 12

    private fun getOrCreateKey(): SecretKey {
        val ks = KeyStore.getInstance(KEYSTORE)
        ks.load(null)
        ks.getKey(KEY_ALIAS, null)?.let { return it as SecretKey }
        val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .build()
        keyGen.init(spec)
        return keyGen.generateKey()
    }

    fun encrypt(plain: ByteArray): ByteArray {
        val key = getOrCreateKey()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        // Randomized encryption is required, so the provider picks the IV; it must be stored with
        // the output for decrypt to use.
        val iv = cipher.iv
        val enc = cipher.doFinal(plain)
        // Example: 100 plaintext bytes give 116 bytes of ciphertext plus 16-byte tag, so the blob
        // is 128 bytes.
        return ByteArray(IV_BYTES + enc.size).also { out ->
            System.arraycopy(iv, 0, out, 0, IV_BYTES)
            System.arraycopy(enc, 0, out, IV_BYTES, enc.size)
        }
    }

    fun decrypt(blob: ByteArray): ByteArray {
        // Shorter input cannot hold an IV plus any ciphertext. A body that was altered or
        // encrypted under another key makes doFinal throw when the tag check fails.
        require(blob.size > IV_BYTES) { "blob too small" }
        val key = getOrCreateKey()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val iv = blob.copyOfRange(0, IV_BYTES)
        val body = blob.copyOfRange(IV_BYTES, blob.size)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, iv))
        return cipher.doFinal(body)
    }

    /**
     * Creates any missing parent directories, then overwrites the whole file.
     */
    fun writeEncryptedFile(target: File, plain: ByteArray) {
        target.parentFile?.mkdirs()
        target.writeBytes(encrypt(plain))
    }

    fun readEncryptedFile(source: File): ByteArray = decrypt(source.readBytes())

    fun encryptUtf8(s: String): ByteArray = encrypt(s.toByteArray(Charsets.UTF_8))

    fun decryptUtf8(blob: ByteArray): String = String(decrypt(blob), Charsets.UTF_8)
}
