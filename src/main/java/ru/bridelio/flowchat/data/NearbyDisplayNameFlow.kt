package ru.bridelio.flowchat.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Имя для режима «рядом»: без пробелов по краям, не длиннее 32 символов. */
internal class NearbyDisplayNameFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each upstream Preferences snapshot is mapped and passed on in the caller's coroutine;
        // nothing is kept between collections.
        upstream.collect(NearbyDisplayNameCollector(collector))
    }
}
