/*
 * Ignores null values; any non-null string becomes the state's error, and the loading and
 * refreshing flags are cleared at once.
 */
package ru.bridelio.flowchat.ui.main

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SearchQueryCollector(
    private val viewModel: ChatsViewModel,
) : FlowCollector<String?> {

    override suspend fun emit(value: String?) {
        if (value == null) return
        viewModel._state.update { it.copy(loading = false, refreshing = false, error = value) }
    }
}
