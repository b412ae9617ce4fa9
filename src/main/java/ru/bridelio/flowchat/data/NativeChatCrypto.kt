/*
 * Wraps AES-GCM decryption done in the flowchat_crypto native library, loading it lazily on first
 * use and turning a missing library or any native error into a null result.
 */
package ru.bridelio.flowchat.data

/** AES-GCM decrypt via the flowchat_crypto native library; null if library missing or error. */
object NativeChatCrypto {
    @Volatile
    private var loaded = false

    @Volatile
    private var loadAttempted = false

    private fun ensureLoaded() {
        if (loadAttempted) return
        // Double-checked under the object lock so the library load is tried once; a failed load is
        // remembered and never retried.
        synchronized(this) {
            if (loadAttempted) return
            loaded = try {
                System.loadLibrary("flowchat_crypto")
                true
            } catch (_: Throwable) {
                false
            }
            loadAttempted = true
        }
    }

    private external fun decryptAesGcmNative(
        ciphertext: ByteArray,
        key: ByteArray,
        iv: ByteArray,
    ): ByteArray?

    fun decryptAesGcm(
        ciphertext: ByteArray,
        key: ByteArray,
        iv: ByteArray,
    ): ByteArray? {
        ensureLoaded()
        if (!loaded) return null
        return try {
            decryptAesGcmNative(ciphertext, key, iv)
        } catch (_: Throwable) {
            null
        }
    }
}
