/*
 * Encrypts a byte blob under a fresh random AES-256-GCM key and IV, then builds single-line chat
 * payloads that carry the blob's URL, key and IV as Base64-encoded JSON after an "fcfile:" or
 * "fcvoice:" prefix. The caller passes the keyB64 and ivB64 from encryptBlob into fileMetaJson or
 * buildFcVoiceLine. The output of fileMetaJson feeds buildFcFileLine. No state is kept between
 * calls.
 */
package ru.bridelio.flowchat.data

import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/** AES-GCM 256, IV 12 байт, ciphertext||tag. */
object ChatFileCrypto {

    /**
     * Result of encryptBlob; keyB64 and ivB64 are all that is needed to decrypt ciphertext.
     */
    data class EncryptedBlob(
        val ciphertext: ByteArray,
        val keyB64: String,
        val ivB64: String,
    )

    /**
     * Full 16-byte tag, which doFinal appends, so 100 plain bytes give 116 bytes of output.
     */
    private const val GCM_TAG_BITS = 128

    /**
     * Полезная нагрузка голосового сообщения.
     */
    fun buildFcVoiceLine(
        url: String,
        mime: String,
        ivB64: String,
        keyB64: String,
        durationMs: Int,
    ): String {
        val json =
            JSONObject()
                .put("t", "voice")
                .put("v", 1)
                .put("url", url)
                .put("mime", mime)
                .put("iv", ivB64)
                .put("key", keyB64)
                .put("dur_ms", durationMs)
        val raw = json.toString().toByteArray(Charsets.UTF_8)
        // NO_WRAP keeps the Base64 free of line breaks, so the payload stays on one line after the
        // prefix.
        return "fcvoice:" + Base64.encodeToString(raw, Base64.NO_WRAP)
    }

    fun encryptBlob(plain: ByteArray): EncryptedBlob {
        // Each call makes a new key, so every blob carries its own key.
        val keyBytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        // 12 bytes is the usual GCM nonce length.
        val ivBytes = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val spec = GCMParameterSpec(GCM_TAG_BITS, ivBytes)
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(keyBytes, "AES"), spec)
        val ciphertext = cipher.doFinal(plain)
        return EncryptedBlob(
            ciphertext = ciphertext,
            keyB64 = Base64.encodeToString(keyBytes, Base64.NO_WRAP),
            ivB64 = Base64.encodeToString(ivBytes, Base64.NO_WRAP),
        )
    }

    fun jsonToUtf8B64(json: JSONObject): String {
        val raw = json.toString().toByteArray(StandardCharsets.UTF_8)
        return Base64.encodeToString(raw, Base64.NO_WRAP)
    }

    /**
     * The encoding matches voice lines, but the JSON comes from the caller.
     */
    fun buildFcFileLine(meta: JSONObject): String = "fcfile:${jsonToUtf8B64(meta)}"

    fun fileMetaJson(
        url: String,
        name: String,
        mime: String,
        size: Long,
        keyB64: String,
        ivB64: String,
        gzip: Boolean = false,
    ): JSONObject =
        JSONObject().apply {
            put("v", 1)
            put("t", "file")
            put("url", url)
            put("name", name)
            put("mime", mime)
            put("size", size)
            put("iv", ivB64)
            put("key", keyB64)
            // The flag is stored as the number 1 or 0, not as a JSON boolean.
            put("gzip", if (gzip) 1 else 0)
        }
}
