package ru.bridelio.flowchat.data

import android.content.Context
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

/**
 * Keep this top-level. A second DataStore on the same file name fails.
 */
internal val Context.pushSubscriptionDataStore by preferencesDataStore(name = "flowchat_push_subscriptions")

private val KEY_ENDPOINT               = stringPreferencesKey("endpoint")
private val KEY_P256DH                 = stringPreferencesKey("p256dh")
private val KEY_AUTH                   = stringPreferencesKey("auth")
/**
 * Stored as a string, not a long.
 */
private val KEY_REGISTERED_TIMESTAMP   = stringPreferencesKey("registered_timestamp")
/**
 * The only long key in this store.
 */
private val KEY_LAST_POLL_ID           = longPreferencesKey("last_poll_id")
// Токен устройства FCM.
private val KEY_FCM_TOKEN              = stringPreferencesKey("fcm_token")
