package ru.bridelio.flowchat.crypto

/** Device identity with two key pairs.
 *  - publicKey/privateKey — the encryption key pair.
 *  - signingPublicKey/signingPrivateKey — the Ed25519 signing key pair (empty when absent).
 *  [fingerprint] covers both public keys when a signing key is present, otherwise only [publicKey]. */
data class DeviceIdentity(
    val deviceId: String,
    val publicKey: ByteArray,
    val privateKey: ByteArray,
    val displayName: String,
    val signingPublicKey: ByteArray = ByteArray(0),
    val signingPrivateKey: ByteArray = ByteArray(0)
) {
    /**
     * A device that later gains a signing key gets a different fingerprint, because both keys are
     * then covered.
     */
    fun fingerprint(): String = if (signingPublicKey.size == 32)
        E2ePrimitives.identityFingerprint(signingPublicKey, publicKey)
    else E2ePrimitives.fingerprint(publicKey)
}
