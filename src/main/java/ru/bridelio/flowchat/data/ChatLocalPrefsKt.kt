/*
 * Exposes one Preferences DataStore file, flowchat_chat_local, as an extension on Context.
 */
@file:JvmName("ChatLocalPrefsKt")

package ru.bridelio.flowchat.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.chatLocalDataStore by preferencesDataStore(name = "flowchat_chat_local")
