package ru.bridelio.flowchat.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * Renaming this store name leaves previously saved session data unread.
 */
private val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "flowchat_session")
