/*
 * Stores each emitted set as the view model's pinnedSet, then calls publishChats, so publishing
 * sees the new set.
 */
package ru.bridelio.flowchat.ui.main

import kotlinx.coroutines.flow.FlowCollector

internal class PinnedSetCollector(
    private val viewModel: ChatsViewModel,
) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        viewModel.pinnedSet = value
        viewModel.publishChats()
    }
}
