/*
 * Declares the preferences DataStore file "flowchat_device" on Context, and the string key
 * DeviceIdStore uses for the device ID.
 */
@file:JvmName("DeviceIdStoreKt")

package ru.bridelio.flowchat.data

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

internal val Context.deviceIdDataStore by preferencesDataStore(name = "flowchat_device")

internal val KEY_DEVICE_ID = stringPreferencesKey("device_id")
