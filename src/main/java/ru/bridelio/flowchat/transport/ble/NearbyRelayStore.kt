/*
 * Keeps a file-backed queue of relay envelopes for a device acting as an intermediate hop, held in
 * one JSON array. put first checks an in-memory seen cache, then replaces any entry with the same
 * relayId or messageId and trims the list to a size cap. The readers drop expired entries by
 * expiresAtMs and then keep those not yet forwarded whose envelope still allows forwarding. Every
 * public method holds one lock and reloads the whole file, so each call sees what the previous
 * call saved; the seen cache is never written to the file.
 */
package ru.bridelio.flowchat.transport.ble

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** Очередь relay-пакетов для промежуточного hop (персист + TTL). */
class NearbyRelayStore(context: Context) {

    /**
     * saveLocked writes each field under its own key; on reload a missing acceptedAtMs becomes 0
     * rather than the current time.
     */
    data class StoredRelay(
        val envelope: NearbyRelayEnvelope,
        val reverseNextHopDeviceId: String = "",
        val acceptedAtMs: Long = System.currentTimeMillis(),
        /** Уже переслан дальше. */
        val forwarded: Boolean = false,
    )

    private val file = File(context.filesDir, "nearby/relay_store.json")
    private val lock = Any()
    /**
     * put, alreadySeen and rememberSeen all use this one cache, so they share one set of keys.
     */
    private val seen = NearbyRelaySeenCache(256)

    companion object {
        @Volatile
        private var instance: NearbyRelayStore? = null
        private const val TAG = "FlowChatNearby"

        /**
         * Double-checked locking over the volatile field; using applicationContext keeps the
         * singleton from holding a shorter-lived context.
         */
        fun get(context: Context): NearbyRelayStore =
            instance ?: synchronized(this) {
                instance ?: NearbyRelayStore(context.applicationContext).also { instance = it }
            }
    }

    fun put(envelope: NearbyRelayEnvelope, reverseNextHopDeviceId: String = ""): Boolean {
        synchronized(lock) {
            purgeExpiredLocked()
            val key = envelope.storeKey
            // The duplicate check runs before the file is read, so a repeated key costs no disk
            // access and returns false.
            if (seen.seenOrRemember(key)) {
                Log.d(TAG, "relay duplicate ignored message=${envelope.messageId.take(8)}")
                return false
            }
            val list = loadLocked().toMutableList()
            // A blank relayId matches nothing here, so blank-id envelopes are replaced only on an
            // equal messageId.
            list.removeAll {
                (envelope.relayId.isNotBlank() && it.envelope.relayId == envelope.relayId) ||
                    it.envelope.messageId == envelope.messageId
            }
            list.add(StoredRelay(envelope, reverseNextHopDeviceId))
            // Removal starts at index 0, the oldest insertion; with a cap of 3 and 4 entries, only
            // the first is dropped.
            while (list.size > NearbyRelayLimits.MAX_CACHED_PACKETS) list.removeAt(0)
            saveLocked(list)
            Log.i(TAG, "relay stored message=${envelope.messageId.take(8)} dest=${envelope.destinationDeviceId}")
            return true
        }
    }

    /**
     * No TTL purge here; when no storeKey matches, the file is rewritten unchanged.
     */
    fun markForwarded(relayId: String) {
        synchronized(lock) {
            val updated = loadLocked().map { r ->
                if (r.envelope.storeKey == relayId) r.copy(forwarded = true) else r
            }
            saveLocked(updated)
        }
    }

    fun remove(relayId: String) {
        synchronized(lock) {
            saveLocked(loadLocked().filterNot { it.envelope.storeKey == relayId })
        }
    }

    fun pendingForDestination(deviceId: String): List<StoredRelay> {
        synchronized(lock) {
            purgeExpiredLocked()
            // Only the argument is trimmed; the stored destination is compared as saved, ignoring
            // case.
            val d = deviceId.trim()
            return loadLocked().filter {
                !it.forwarded &&
                    it.envelope.destinationDeviceId.equals(d, ignoreCase = true) &&
                    it.envelope.canForward()
            }
        }
    }

    fun pendingForward(): List<StoredRelay> {
        synchronized(lock) {
            purgeExpiredLocked()
            return loadLocked().filter { !it.forwarded && it.envelope.canForward() }
        }
    }

    fun findByMessageId(messageId: String): StoredRelay? {
        synchronized(lock) {
            // No purge runs first, so this can return an entry that has already expired.
            return loadLocked().firstOrNull { it.envelope.messageId == messageId }
        }
    }

    fun countPending(): Int {
        synchronized(lock) {
            purgeExpiredLocked()
            return loadLocked().count { !it.forwarded && it.envelope.canForward() }
        }
    }

    fun alreadySeen(relayIdOrMessageId: String): Boolean {
        synchronized(lock) {
            return seen.seenOrRemember(relayIdOrMessageId.trim())
        }
    }

    fun rememberSeen(key: String): Boolean {
        synchronized(lock) {
            return seen.seenOrRemember(key)
        }
    }

    private fun purgeExpiredLocked() {
        val now = System.currentTimeMillis()
        val before = loadLocked()
        // An entry whose expiresAtMs equals now is treated as expired.
        val after = before.filter { it.envelope.expiresAtMs > now }
        if (after.size != before.size) {
            saveLocked(after)
            Log.d(TAG, "relay TTL purge")
        }
    }

    private fun loadLocked(): List<StoredRelay> {
        // A missing file, an empty file or any parse error all give an empty list, which the next
        // save overwrites.
        if (!file.isFile || file.length() == 0L) return emptyList()
        return runCatching {
            val arr = JSONArray(file.readText(Charsets.UTF_8))
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    // A record without an "envelope" object throws and empties the whole load; one
                    // the parser rejects is just skipped.
                    val env = NearbyRelayEnvelope.fromJson(o.getJSONObject("envelope")) ?: continue
                    add(
                        StoredRelay(
                            envelope = env,
                            reverseNextHopDeviceId = o.optString("reverseNextHop"),
                            acceptedAtMs = o.optLong("acceptedAtMs"),
                            forwarded = o.optBoolean("forwarded"),
                        ),
                    )
                }
            }
        }.getOrElse { emptyList() }
    }

    private fun saveLocked(list: List<StoredRelay>) {
        file.parentFile?.mkdirs()
        val arr = JSONArray()
        list.forEach { r ->
            arr.put(
                JSONObject()
                    .put("envelope", r.envelope.toJson())
                    .put("reverseNextHop", r.reverseNextHopDeviceId)
                    .put("acceptedAtMs", r.acceptedAtMs)
                    .put("forwarded", r.forwarded),
            )
        }
        // The whole array replaces the file contents on every save.
        file.writeText(arr.toString(), Charsets.UTF_8)
    }
}
