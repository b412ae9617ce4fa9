package ru.bridelio.flowchat.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * A top-level delegate keeps a single DataStore per process. Two instances on the same file name
 * would conflict.
 */
private val Context.chatMessagesCacheStore: DataStore<Preferences> by preferencesDataStore(
    name = "flowchat_chat_messages_cache",
)
