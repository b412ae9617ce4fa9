/*
 * Feeds each emitted chat list into the ChatsViewModel state: it stores and republishes the list,
 * then clears the loading, refreshing and cached-data flags.
 */
package ru.bridelio.flowchat.ui.main

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import ru.bridelio.flowchat.data.ChatListItemUi

internal class ChatListCollector(
    private val vm: ChatsViewModel,
) : FlowCollector<List<ChatListItemUi>> {
    override suspend fun emit(value: List<ChatListItemUi>) {
        vm.rawChats = value
        vm.publishChats()
        vm._state.update {
            it.copy(
                loading = false,
                refreshing = false,
                showingCachedData = false,
            )
        }
        // An empty list is not saved, so a cached non-empty list stays in place.
        if (value.isNotEmpty()) {
            vm.chatListCache.save(value, vm._state.value.folders)
        }
    }
}
