/*
 * Keeps a bounded queue of gateway items and a set of forwarded message ids together in one JSON
 * file under the app's files directory, with every access guarded by one lock. Each load rereads
 * the file and replaces the in-memory forwarded set with its "seen" array. Each save rewrites both
 * arrays, taking the set from memory. put checks an id against both the forwarded set and the
 * queue before adding it, pending lists the forwardable items, and markForwarded moves an id from
 * the queue into the set. get hands out one shared instance per process.
 */
package ru.bridelio.flowchat.transport.ble

import android.content.Context
import android.util.Log
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local store of gateway items queued for forwarding, plus the set of already-forwarded message ids.
 */
class NearbyGatewayStore(context: Context) {
    /**
     * New items expire ten minutes after construction by default; loaded items keep their stored
     * timestamps.
     */
    data class Item(
        val messageId: String,
        val sourceUserHash: String,
        val destinationUserHash: String,
        val chatHash: String,
        val text: String,
        val reverseDeviceId: String = "",
        val createdAtMs: Long = System.currentTimeMillis(),
        val expiresAtMs: Long = System.currentTimeMillis() + 10 * 60_000L,
    ) {
        /**
         * Forwarding needs a non-blank id, source and text and an unexpired item; the destination
         * may be blank.
         */
        fun canForward(now: Long = System.currentTimeMillis()): Boolean =
            text.isNotBlank() && messageId.isNotBlank() && sourceUserHash.isNotBlank() && now < expiresAtMs
    }

    private val file = File(context.filesDir, "nearby/gateway_store.json")
    private val lock = Any()
    /**
     * Insertion order lets markForwarded evict the oldest ids first.
     */
    private val forwardedIds = LinkedHashSet<String>()

    fun put(item: Item): Boolean = synchronized(lock) {
        // Purging loads the file, which also refreshes forwardedIds before the dedup check below.
        purgeLocked()
        val id = item.messageId.trim()
        if (id.isEmpty()) return false
        // This check matches the trimmed id exactly, while the queue check below ignores case.
        if (forwardedIds.contains(id)) {
            Log.d(TAG, "[Gateway] dedup skip already-forwarded messageId=${id.take(8)}")
            return false
        }
        val arr = loadLocked().toMutableList()
        if (arr.any { it.messageId.equals(id, ignoreCase = true) }) {
            Log.d(TAG, "[Gateway] dedup skip queued messageId=${id.take(8)}")
            return false
        }
        // Validity is checked only after dedup, so an item that has already expired is rejected
        // here.
        if (!item.canForward()) return false
        arr += item
        // When the queue is full, the oldest item is dropped. With 100 items queued, adding one
        // removes index 0, so the size stays at 100.
        while (arr.size > MAX_ITEMS) arr.removeAt(0)
        saveLocked(arr)
        Log.i(TAG, "[Gateway] queued messageId=${id.take(8)} dest=${item.destinationUserHash.take(8)}")
        true
    }

    fun pending(): List<Item> = synchronized(lock) {
        purgeLocked()
        loadLocked().filter { it.canForward() }
    }

    fun markForwarded(messageId: String) {
        synchronized(lock) {
            val id = messageId.trim()
            if (id.isEmpty()) return@synchronized
            // Loading first matters because a load overwrites forwardedIds from the file; adding
            // the id afterwards keeps it from being lost.
            val items = loadLocked()
            forwardedIds += id
            // Caps the set at 512 ids; adding the 513th evicts the earliest inserted.
            while (forwardedIds.size > 512) {
                val first = forwardedIds.firstOrNull() ?: break
                forwardedIds.remove(first)
            }
            saveLocked(items.filterNot { it.messageId.equals(id, ignoreCase = true) })
            saveSeenLocked()
        }
    }

    /**
     * Reads only the in-memory set without reloading the file.
     */
    fun alreadyForwarded(messageId: String): Boolean = synchronized(lock) {
        forwardedIds.contains(messageId.trim())
    }

    /**
     * Unlike markForwarded, this does not record the id, so put can queue the same id again.
     */
    fun remove(messageId: String) {
        synchronized(lock) {
            saveLocked(loadLocked().filterNot { it.messageId.equals(messageId.trim(), ignoreCase = true) })
        }
    }

    private fun purgeLocked() {
        val now = System.currentTimeMillis()
        // optLong gives 0 for a missing expiresAtMs, so such items are purged.
        val kept = loadLocked().filter { it.expiresAtMs > now }
        // The file is rewritten only when something was dropped.
        if (kept.size != loadLocked().size) saveLocked(kept)
    }

    private fun loadLocked(): List<Item> {
        // A missing or empty file gives an empty list and leaves forwardedIds unchanged.
        if (!file.isFile || file.length() == 0L) return emptyList()
        return runCatching {
            val root = JSONObject(file.readText(Charsets.UTF_8))
            val seen = root.optJSONArray("seen")
            // A file without "seen" keeps the current in-memory set.
            if (seen != null) {
                forwardedIds.clear()
                for (i in 0 until seen.length()) {
                    seen.optString(i).trim().takeIf { it.isNotEmpty() }?.let { forwardedIds += it }
                }
            }
            val arr = root.optJSONArray("items") ?: JSONArray()
            buildList {
                for (i in 0 until arr.length()) {
                    // Entries that are not JSON objects are skipped.
                    val o = arr.optJSONObject(i) ?: continue
                    add(
                        Item(
                            messageId = o.optString("messageId"),
                            sourceUserHash = o.optString("sourceUserHash"),
                            destinationUserHash = o.optString("destinationUserHash"),
                            chatHash = o.optString("chatHash"),
                            text = o.optString("text"),
                            reverseDeviceId = o.optString("reverseDeviceId"),
                            createdAtMs = o.optLong("createdAtMs"),
                            expiresAtMs = o.optLong("expiresAtMs"),
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    private fun saveLocked(items: List<Item>) {
        // Creates the nearby directory on the first write.
        file.parentFile?.mkdirs()
        val arr = JSONArray()
        items.forEach { item ->
            arr.put(
                JSONObject()
                    .put("messageId", item.messageId)
                    .put("sourceUserHash", item.sourceUserHash)
                    .put("destinationUserHash", item.destinationUserHash)
                    .put("chatHash", item.chatHash)
                    .put("text", item.text)
                    .put("reverseDeviceId", item.reverseDeviceId)
                    .put("createdAtMs", item.createdAtMs)
                    .put("expiresAtMs", item.expiresAtMs),
            )
        }
        val seenArr = JSONArray()
        forwardedIds.forEach { seenArr.put(it) }
        file.writeText(JSONObject().put("items", arr).put("seen", seenArr).toString(), Charsets.UTF_8)
    }

    /**
     * Rewrites the current file items together with the in-memory forwarded set.
     */
    private fun saveSeenLocked() = saveLocked(loadLocked())

    companion object {
        private const val TAG = "FlowChatGateway"
        private const val MAX_ITEMS = 100

        // Double-checked locking; the instance holds the application context rather than the
        // caller's.
        @Volatile
        private var instance: NearbyGatewayStore? = null

        fun get(context: Context): NearbyGatewayStore =
            instance ?: synchronized(this) {
                instance ?: NearbyGatewayStore(context.applicationContext).also { instance = it }
            }
    }
}
