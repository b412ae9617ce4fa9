/*
 * Declares the preferences DataStore file that backs ChatDraftStore.
 */
@file:JvmName("ChatDraftStoreKt")

package ru.bridelio.flowchat.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate gives one shared instance per process for this file.
 */
internal val Context.chatDraftStoreDataStore: DataStore<Preferences> by preferencesDataStore(name = "flowchat_chat_drafts")
