/*
 * Returns a device identifier that persists in a preferences DataStore. On the first call, a
 * random UUID is created and saved, and later calls read it back.
 */
package ru.bridelio.flowchat.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class DeviceIdStore(private val context: Context) {
    suspend fun getOrCreate(): String {
        val current = context.deviceIdDataStore.data
            .map { it[KEY_DEVICE_ID] }
            .first()
        // A blank stored value is treated as absent and replaced.
        if (!current.isNullOrBlank()) return current

        val created = UUID.randomUUID().toString()
        context.deviceIdDataStore.edit { prefs ->
            prefs[KEY_DEVICE_ID] = created
        }
        return created
    }
}
