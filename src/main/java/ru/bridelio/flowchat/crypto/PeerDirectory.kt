package ru.bridelio.flowchat.crypto

/**
 * In-memory directory of known peer devices and their trust decisions.
 *
 * Keyed by `(ownerUserHash, deviceId)`.
 *
 * An unseen device starts [TrustState.UNKNOWN] and is not marked verified until
 * [markVerified] is called. If a device re-announces a DIFFERENT key than the one
 * stored, it moves to [TrustState.CHANGED] with the new material held as pending
 * until the user verifies it via [markVerified] or accepts it via [acceptChangedKey].
 * A [TrustState.REVOKED] device stays revoked on later announcements.
 */
class PeerDirectory {
    /**
     * LinkedHashMap keeps first-insertion order, and overwriting a key keeps its position, so
     * listings stay in first-seen order.
     */
    private val devices = LinkedHashMap<String, TrustedDevice>()

    @Synchronized
    fun upsert(device: TrustedDevice): TrustState {
        val key = slot(device.ownerUserHash, device.deviceId)
        val existing = devices[key]
        if (existing == null) {
            // A first sighting is stored as UNKNOWN, or as REVOKED if the announcement carries the
            // revoked flag.
            val initial = if (device.revoked) TrustState.REVOKED else TrustState.UNKNOWN
            devices[key] = device.copy(
                trust = initial
            )
            return initial
        }
        // A revoked device ignores announcements: no name, lastSeen or key update.
        if (existing.trust == TrustState.REVOKED || existing.revoked) return TrustState.REVOKED
        val sameKey = existing.publicKey.contentEquals(device.publicKey)
        // An empty identity key on either side counts as a match, so an announcement without one
        // cannot move a device to CHANGED on its own.
        val sameIdentity = existing.identityPublicKey.isEmpty() || device.identityPublicKey.isEmpty() ||
            existing.identityPublicKey.contentEquals(device.identityPublicKey)
        if (sameKey && sameIdentity) {
            // Unchanged material keeps the current trust. A blank name does not erase the stored
            // one, lastSeen never goes backwards, and an identity key is only filled in when none
            // is stored.
            devices[key] = existing.copy(
                displayName = device.displayName.ifBlank { existing.displayName },
                lastSeenMs = maxOf(existing.lastSeenMs, device.lastSeenMs),
                identityPublicKey = existing.identityPublicKey.ifEmpty { device.identityPublicKey }
            )
            return existing.trust
        }
        // Key material changed for a known device: do not silently switch to it.
        // Hold the NEW material in a pending slot and keep the last-stored key
        // until the user verifies or accepts, which promotes the pending material.
        devices[key] = existing.copy(
            displayName = device.displayName.ifBlank { existing.displayName },
            lastSeenMs = device.lastSeenMs,
            verified = false,
            pendingPublicKey = device.publicKey,
            pendingIdentityPublicKey = device.identityPublicKey,
            trust = TrustState.CHANGED
        )
        return TrustState.CHANGED
    }

    /**
     * Refresh activity info for an already-known device without touching key
     * material. Does nothing for an unknown device or a different key.
     */
    @Synchronized
    fun rememberPublicKey(ownerUserHash: String, deviceId: String, publicKey: ByteArray, displayName: String, nowMs: Long = System.currentTimeMillis()) {
        val key = slot(ownerUserHash, deviceId)
        val existing = devices[key] ?: return
        // The match is against the stored key, not the pending one, so a CHANGED device announcing
        // its new key does not refresh lastSeen.
        if (existing.publicKey.contentEquals(publicKey)) {
            devices[key] = existing.copy(lastSeenMs = nowMs)
        }
    }

    /** Devices of this user that can be encrypted to. */
    @Synchronized
    fun devicesForUser(userHash: String): List<TrustedDevice> =
        devices.values.filter { it.ownerUserHash == userHash && it.canEncrypt() }

    @Synchronized
    fun allForUser(userHash: String): List<TrustedDevice> =
        devices.values.filter { it.ownerUserHash == userHash }

    @Synchronized
    fun all(): List<TrustedDevice> = devices.values.toList()

    @Synchronized
    fun conversationState(userHash: String): ChatE2eUiState {
        val set = devices.values.filter { it.ownerUserHash == userHash }
        return when {
            // One CHANGED device puts the whole conversation in ALERT, even when other devices can
            // encrypt.
            set.any { it.trust == TrustState.CHANGED } -> ChatE2eUiState.ALERT
            set.any { it.canEncrypt() } -> ChatE2eUiState.READY
            else -> ChatE2eUiState.PENDING
        }
    }

    @Synchronized
    fun markVerified(userHash: String, deviceId: String) {
        val key = slot(userHash, deviceId)
        val existing = devices[key] ?: return
        if (existing.revoked) return
        // If a changed key is pending, promote it now that the user verified it
        // out-of-band — otherwise just mark the current key verified.
        if (existing.trust == TrustState.CHANGED && existing.pendingPublicKey.isNotEmpty()) {
            // Promotion clears both pending fields; if the pending identity key is empty, the
            // stored one is kept.
            devices[key] = existing.copy(
                publicKey = existing.pendingPublicKey,
                verified = true,
                revoked = false,
                identityPublicKey = existing.pendingIdentityPublicKey.ifEmpty { existing.identityPublicKey },
                pendingPublicKey = ByteArray(0),
                pendingIdentityPublicKey = ByteArray(0),
                trust = TrustState.VERIFIED
            )
            return
        }
        devices[key] = existing.copy(verified = true, revoked = false, trust = TrustState.VERIFIED)
    }

    @Synchronized
    fun acceptChangedKey(next: TrustedDevice) {
        val key = slot(next.ownerUserHash, next.deviceId)
        // The stored entry is not consulted: next is kept as given, pending fields included, with
        // trust forced to VERIFIED.
        devices[key] = next.copy(verified = true, revoked = false, trust = TrustState.VERIFIED)
    }

    @Synchronized
    fun revoke(userHash: String, deviceId: String) {
        val key = slot(userHash, deviceId)
        // An unknown device is not added, so revoking only affects existing entries.
        val existing = devices[key] ?: return
        devices[key] = existing.copy(verified = false, revoked = true, trust = TrustState.REVOKED)
    }

    /** Replace the whole directory. */
    @Synchronized
    fun replaceAll(items: List<TrustedDevice>) {
        devices.clear()
        // Items are stored as given, without recomputing trust; a later item for the same owner
        // and device replaces an earlier one.
        items.forEach { devices[slot(it.ownerUserHash, it.deviceId)] = it }
    }

    private fun slot(user: String, device: String) = "$user|$device"
}
