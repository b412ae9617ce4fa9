/*
 * Declares the Preferences DataStore, named flowchat_chat_list_cache, that ChatListCache reads and
 * writes.
 */
package ru.bridelio.flowchat.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.chatListCacheStore: DataStore<Preferences> by preferencesDataStore(
  name = "flowchat_chat_list_cache",
)
