/*
 * Keeps all drafts as one JSON object keyed by chat hash, stored in a single DataStore string
 * preference. load decodes the whole map on the IO dispatcher. save rewrites the object inside a
 * DataStore edit transaction, so separate saves for different chats keep each other's entries.
 */
package ru.bridelio.flowchat.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Persists unsent chat input text per conversation (survives full app exit). */
class ChatDraftStore(context: Context) {
    private val store: DataStore<Preferences> = context.applicationContext.chatDraftStoreDataStore

    suspend fun load(): Map<String, String> =
        withContext(Dispatchers.IO) {
            // A missing key means no draft was ever saved, so the result is an empty map.
            val raw = store.data.first()[KEY_DATA] ?: return@withContext emptyMap()
            // Unparseable JSON yields an empty map instead of an exception.
            runCatching {
                val obj = JSONObject(raw)
                buildMap {
                    val keys = obj.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val value = obj.optString(key)
                        if (value.isNotEmpty()) put(key, value)
                    }
                }
            }.getOrDefault(emptyMap())
        }

    suspend fun save(chatHash: String, text: String) {
        if (chatHash.isBlank()) return
        withContext(Dispatchers.IO) {
            store.edit { prefs ->
                val obj = runCatching { JSONObject(prefs[KEY_DATA] ?: "{}") }.getOrElse { JSONObject() }
                // Blank text deletes the entry, so clearing the input box removes that chat's
                // draft.
                if (text.isBlank()) {
                    obj.remove(chatHash)
                } else {
                    obj.put(chatHash, text)
                }
                prefs[KEY_DATA] = obj.toString()
            }
        }
    }

    companion object {
        /**
         * Existing drafts are stored under this key name; renaming it orphans them.
         */
        private val KEY_DATA = stringPreferencesKey("drafts_v1")
    }
}
