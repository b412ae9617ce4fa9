/*
 * Describes one peer device with its keys, timestamps and trust state, defaulting trust from the
 * revoked and verified flags.
 */
package ru.bridelio.flowchat.crypto

/**
 * A peer device, not the user. The same person may have two devices.
 */
data class TrustedDevice(
    val deviceId: String,
    val ownerUserHash: String,
    val displayName: String,
    val publicKey: ByteArray,
    val createdAtMs: Long,
    val lastSeenMs: Long,
    val verified: Boolean,
    val revoked: Boolean,
    val identityPublicKey: ByteArray = byteArrayOf(),
    val pendingPublicKey: ByteArray = byteArrayOf(),
    val pendingIdentityPublicKey: ByteArray = byteArrayOf(),
    val trust: TrustState = when {
        /**
         * Revoked takes precedence over verified.
         */
        revoked -> TrustState.REVOKED
        verified -> TrustState.VERIFIED
        else -> TrustState.UNKNOWN
    },
) {
    // An empty or wrongly sized identity key falls back to the public-key-only fingerprint.
    fun fingerprint(): String =
        if (identityPublicKey.size == 32) E2ePrimitives.identityFingerprint(identityPublicKey, publicKey)
        else E2ePrimitives.fingerprint(publicKey)

    // Both checks are needed because an explicitly passed trust may disagree with revoked.
    fun canEncrypt(): Boolean = !revoked && trust != TrustState.REVOKED && trust != TrustState.CHANGED
}
