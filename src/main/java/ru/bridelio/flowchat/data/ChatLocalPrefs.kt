/*
 * Keeps two sets of normalized chat hashes, pinned and deleted, in a Preferences DataStore, each
 * stored as a JSON array string. Each Flow re-parses its key whenever the store emits. Each
 * mutator reads, changes and rewrites its key inside one edit transaction, so concurrent calls
 * don't lose each other's updates.
 */
package ru.bridelio.flowchat.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray

/**
 * Local-only chat UI preferences that should survive app restart (pin + hidden chat).
 */
class ChatLocalPrefs(context: Context) {
    private val store = context.applicationContext.chatLocalDataStore

    val pinnedHashes: Flow<Set<String>> = store.data.map { p ->
        parseHashSet(p[KEY_PINNED])
    }

    val deletedHashes: Flow<Set<String>> = store.data.map { p ->
        parseHashSet(p[KEY_DELETED])
    }

    suspend fun togglePin(chatHash: String) {
        val h = normalize(chatHash) ?: return
        store.edit { p ->
            val list = parseHashSet(p[KEY_PINNED]).toMutableList()
            val idx = list.indexOf(h)
            // An existing hash is removed; a new one goes to index 0, so the most recently pinned
            // chat comes first.
            if (idx >= 0) list.removeAt(idx) else list.add(0, h)
            p[KEY_PINNED] = JSONArray(list).toString()
        }
    }

    suspend fun markDeleted(chatHash: String) {
        val h = normalize(chatHash) ?: return
        store.edit { p ->
            val set = parseHashSet(p[KEY_DELETED]).toMutableSet()
            set.add(h)
            // Stores at most 4000 hashes, keeping the first ones in the set's insertion order.
            p[KEY_DELETED] = JSONArray(set.take(4000)).toString()
        }
    }

    suspend fun unmarkDeleted(chatHash: String) {
        val h = normalize(chatHash) ?: return
        store.edit { p ->
            val set = parseHashSet(p[KEY_DELETED]).toMutableSet()
            set.remove(h)
            p[KEY_DELETED] = JSONArray(set.toList()).toString()
        }
    }

    /**
     * " AB12 " and "ab12" become the same key; blank input gives null, and the callers then return
     * without writing.
     */
    private fun normalize(chatHash: String): String? =
        chatHash.trim().lowercase().takeIf { it.isNotBlank() }

    private fun parseHashSet(raw: String?): Set<String> {
        if (raw.isNullOrBlank()) return emptySet()
        return try {
            val arr = JSONArray(raw)
            buildSet {
                for (i in 0 until arr.length()) {
                    // Uses the same trim and lowercase as normalize and skips empty entries, so
                    // stored entries differing only in case collapse into one.
                    arr.optString(i).trim().lowercase().takeIf { it.isNotEmpty() }?.let(::add)
                }
            }
        } catch (_: Throwable) {
            // Malformed JSON reads as empty, and the next edit then overwrites that key with a
            // fresh array.
            emptySet()
        }
    }

    companion object {
        private val KEY_PINNED = stringPreferencesKey("flowchat_pinned_chats_v1")
        private val KEY_DELETED = stringPreferencesKey("flowchat_deleted_chats_v1")
    }
}
