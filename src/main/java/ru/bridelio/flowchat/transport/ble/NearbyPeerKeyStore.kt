/*
 * Keeps a small JSON file of nearby peers' identity keys and profile fields, rereading and
 * rewriting the whole file on each call. Every public method holds one lock, so loads and saves
 * through one instance do not interleave, and the companion hands out a single shared instance.
 * put merges incoming non-blank fields over the stored record with the same device id and appends
 * it, so trimming to the cap drops the peer least recently put.
 */
package ru.bridelio.flowchat.transport.ble

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Локальный кэш identity-ключей и профилей nearby-пиров. */
class NearbyPeerKeyStore(context: Context) {
    data class PeerKey(
        val deviceId: String,
        val identityKeyB64: String,
        val displayName: String = "",
        val username: String = "",
        val userHash: String = "",
        val lastSeenMs: Long = System.currentTimeMillis()
    )

    private val file = File(context.filesDir, "nearby/peer_keys.json")
    private val lock = Any()

    fun put(
        deviceId: String,
        identityKeyB64: String,
        displayName: String = "",
        username: String = "",
        userHash: String = ""
    ) {
        synchronized(lock) {
            val id = deviceId.trim()
            // Whitespace-only values count as blank, so a call with a blank id or no field to
            // store changes nothing.
            if (id.isBlank() ||
                (identityKeyB64.isBlank() && username.isBlank() && userHash.isBlank() && displayName.isBlank())
            ) {
                return
            }
            val all = loadLocked().toMutableList()
            val existing = all.firstOrNull { it.deviceId.equals(id, ignoreCase = true) }
            all.removeAll { it.deviceId.equals(id, ignoreCase = true) }
            // Blank incoming fields keep the stored values; for example, a put carrying only a
            // username keeps the earlier key. Because lastSeenMs is not passed, each put stamps
            // the current time.
            all.add(
                PeerKey(
                    deviceId = id,
                    identityKeyB64 = identityKeyB64.trim().ifBlank { existing?.identityKeyB64 ?: "" },
                    displayName = displayName.trim().ifBlank { existing?.displayName ?: "" },
                    username = username.trim().removePrefix("@").ifBlank { existing?.username ?: "" },
                    userHash = userHash.trim().ifBlank { existing?.userHash ?: "" }
                )
            )
            // After adding a 65th entry, index 0 goes, which is the entry least recently put.
            while (all.size > MAX_STABLE_PEERS) all.removeAt(0)
            saveLocked(all)
        }
    }

    /**
     * The id is trimmed and matched case-insensitively; a missing or unreadable file gives null.
     */
    fun get(deviceId: String): PeerKey? {
        synchronized(lock) {
            val id = deviceId.trim()
            return loadLocked().firstOrNull { it.deviceId.equals(id, ignoreCase = true) }
        }
    }

    fun findByUserHash(userHash: String): PeerKey? {
        synchronized(lock) {
            val h = userHash.trim()
            // Stored records may have an empty userHash, so a blank query returns null instead of
            // matching them.
            if (h.isEmpty()) return null
            return loadLocked().firstOrNull { it.userHash.equals(h, ignoreCase = true) }
        }
    }

    fun recentForGossip(limit: Int = 2): List<PeerKey> =
        synchronized(lock) {
            // Newest put first; a limit above the count returns every entry.
            loadLocked().sortedByDescending { it.lastSeenMs }.take(limit)
        }

    private fun loadLocked(): List<PeerKey> {
        // A missing, empty or unparsable file reads as no peers, so the next put rewrites the file
        // with just its entry.
        if (!file.isFile || file.length() == 0L) return emptyList()
        return runCatching {
            val arr = JSONArray(file.readText(Charsets.UTF_8))
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                PeerKey(
                    deviceId = o.optString("id"),
                    identityKeyB64 = o.optString("ik"),
                    displayName = o.optString("n"),
                    username = o.optString("u"),
                    userHash = o.optString("h"),
                    lastSeenMs = o.optLong("t")
                )
            }
        }.getOrDefault(emptyList())
    }

    private fun saveLocked(peers: List<PeerKey>) {
        file.parentFile?.mkdirs()
        val arr = JSONArray()
        peers.forEach { p ->
            arr.put(
                JSONObject()
                    .put("id", p.deviceId)
                    .put("ik", p.identityKeyB64)
                    .put("n", p.displayName)
                    .put("u", p.username)
                    .put("h", p.userHash)
                    .put("t", p.lastSeenMs)
            )
        }
        file.writeText(arr.toString(), Charsets.UTF_8)
    }

    companion object {
        private const val MAX_STABLE_PEERS = 64

        /**
         * Double-checked with the synchronized block below; the application context is kept, not
         * the caller's.
         */
        @Volatile private var instance: NearbyPeerKeyStore? = null

        fun get(context: Context): NearbyPeerKeyStore =
            instance ?: synchronized(this) {
                instance ?: NearbyPeerKeyStore(context.applicationContext).also { instance = it }
            }
    }
}
