/*
 * Keeps derived session keys in memory, one slot per peer user hash, peer device, key version,
 * sender device and recipient device. getOrDerive returns a cached key or derives one from the
 * local private key and the peer's public key. rotate retires every slot of a peer device and
 * derives the next version, which currentVersion then reports. forgetRetired prunes old retired
 * versions; every public method locks on the instance.
 */
package ru.bridelio.flowchat.crypto

/**
 * Session keys per peer device pair and key version, never one key for all contacts.
 */
class SessionKeyStore(private val retentionVersions: Int = 8) {
    private val keys = mutableMapOf<String, SessionKeyRecord>()

    @Synchronized
    fun getOrDerive(identity: DeviceIdentity, peer: TrustedDevice, keyVersion: Int, senderDevice: String, recipientDevice: String): ByteArray {
        val slot = slot(peer.ownerUserHash, peer.deviceId, keyVersion, senderDevice, recipientDevice)
        // Retired records still return their key here, so older versions stay usable after
        // rotation.
        keys[slot]?.key?.let { return it }
        val secret = E2ePrimitives.sharedSecret(identity.privateKey, peer.publicKey)
        val key = E2ePrimitives.sessionKey(secret, senderDevice, recipientDevice, keyVersion)
        keys[slot] = SessionKeyRecord(peer.ownerUserHash, peer.deviceId, keyVersion, key, System.currentTimeMillis())
        return key
    }

    @Synchronized
    fun currentVersion(peerUserHash: String, peerDeviceId: String): Int =
        keys.values.filter { it.peerUserHash == peerUserHash && it.peerDeviceId == peerDeviceId && !it.retired }.maxOfOrNull { it.keyVersion } ?: 1

    @Synchronized
    fun rotate(identity: DeviceIdentity, peer: TrustedDevice): Int {
        // For example, active versions 1 and 2 give next = 3.
        val next = currentVersion(peer.ownerUserHash, peer.deviceId) + 1
        // Retires the slots of both directions for every version held for this peer device,
        // each slot keeping its own key.
        keys.entries.filter { it.value.peerUserHash == peer.ownerUserHash && it.value.peerDeviceId == peer.deviceId }
            .forEach { entry -> entry.setValue(entry.value.copy(retired = true)) }
        // Only the outbound slot (local device as sender) is created now; the inbound slot appears
        // on first use.
        getOrDerive(identity, peer, next, identity.deviceId, peer.deviceId)
        return next
    }

    @Synchronized
    fun forgetRetired(nowMs: Long = System.currentTimeMillis(), maxAgeMs: Long = 30L * 24 * 60 * 60 * 1000) {
        keys.values.groupBy { "${it.peerUserHash}/${it.peerDeviceId}" }.forEach { (_, records) ->
            val keep = records.map { it.keyVersion }.distinct().sortedDescending().take(retentionVersions).toSet()
            // The newest retentionVersions distinct versions always survive; with 8 and versions 1
            // to 10, only retired 1 or 2 older than maxAgeMs go.
            records.filter { it.retired && it.keyVersion !in keep && nowMs - it.createdAtMs > maxAgeMs }
                .forEach { record ->
                    keys.keys.filter { it.startsWith("${record.peerUserHash}|${record.peerDeviceId}|${record.keyVersion}|") }.forEach(keys::remove)
                }
        }
    }

    /**
     * The prefix match on user, device and version removes both directions at once.
     */
    private fun slot(user: String, device: String, version: Int, sender: String, recipient: String) = "$user|$device|$version|$sender|$recipient"
}
