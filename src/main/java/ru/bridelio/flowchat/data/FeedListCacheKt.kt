/*
 * Gives the application one Preferences DataStore file that holds FeedListCache's stored feed
 * pages.
 */
@file:JvmName("FeedListCacheKt")

package ru.bridelio.flowchat.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.feedListCacheStore: DataStore<Preferences> by preferencesDataStore(name = "flowchat_feed_list_cache")
