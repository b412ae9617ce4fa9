/*
 * Adapts a string collector to take preference snapshots, emitting each snapshot's nearby name
 * trimmed and cut to 32 characters, or empty when unset.
 */
package ru.bridelio.flowchat.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class NearbyDisplayNameCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit((value[KEY_NEARBY_DISPLAY_NAME] ?: "").trim().take(32))
    }
}
