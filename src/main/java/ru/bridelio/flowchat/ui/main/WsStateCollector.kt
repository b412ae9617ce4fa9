/*
 * Mirrors each connection state into ChatsViewModel's state and, on Connected, resyncs through the
 * view model's helpers in a fixed order. A failed chat-list refresh is stored as an error without
 * stopping the later syncs. A finally block clears the loading and refreshing flags however the
 * resync ends.
 */
package ru.bridelio.flowchat.ui.main

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import ru.bridelio.flowchat.data.ChatConnectionManager
import ru.bridelio.flowchat.data.WsConnectionState

/**
 * On Connected this refreshes chats, pins, drafts, folders and an empty open chat, then flushes the outbox;
 * other states only update wsState.
 */
internal class WsStateCollector(
    private val vm: ChatsViewModel,
    private val scope: CoroutineScope,
) : FlowCollector<WsConnectionState> {
    override suspend fun emit(value: WsConnectionState) {
        vm._state.update { it.copy(connection = value) }
        if (value != WsConnectionState.Connected) return
        // Connected can arrive before the client reports isReady; if awaitConnected returns false,
        // the resync is abandoned and only loading is cleared.
        if (!vm.wsClient.isReady) {
            if (!ChatConnectionManager.awaitConnected()) {
                vm._state.update { it.copy(loading = false) }
                return
            }
        }
        // Only show the loading indicator when there is nothing to display yet
        val hadSnapshot = vm.rawChats.isNotEmpty() || vm._state.value.chats.isNotEmpty()
        vm._state.update {
            it.copy(
                loading = !hadSnapshot,
                error = null,
            )
        }
        // runCatching turns a refreshChats failure into an error message, so the pin, draft and
        // folder syncs still run.
        try {
            scope.runCatching { vm.wsClient.refreshChats() }.fold(
                onSuccess = { list ->
                    vm.rawChats = list
                    vm.publishChats()
                    if (list.isNotEmpty()) {
                        // The saved folders are those already in state, before
                        // syncChatFoldersFromServer runs below.
                        vm.chatListCache.save(list, vm._state.value.folders)
                    }
                },
                onFailure = { e ->
                    vm._state.update { it.copy(error = e.message) }
                },
            )
            vm.syncChatListPinsFromServer()
            vm.syncDraftsFromServer()
            vm.syncChatFoldersFromServer()
            vm._state.value.openChat?.let { chat ->
                if (vm._state.value.messages.isEmpty()) {
                    scope.runCatching { vm.wsClient.loadMessages(chat.chatHash, limit = CHAT_MESSAGES_PAGE_SIZE, offset = 0) }.fold(
                        onSuccess = { page ->
                            vm._state.update {
                                it.copy(
                                    messages = page.messages,
                                    messagesLoading = false,
                                    messagesHasMore = page.hasMore,
                                )
                            }
                            vm.markIncomingMessagesRead(chat.chatHash, page.messages)
                        },
                        onFailure = { e ->
                            vm._state.update { it.copy(error = e.message, messagesLoading = false) }
                        },
                    )
                }
            }
            // Queued outgoing messages are sent last, after the lists and the open chat have been
            // refreshed.
            vm.flushOutbox()
        } finally {
            // Runs on every exit from the try, including a thrown sync or flush, so neither
            // indicator stays on.
            vm._state.update {
                it.copy(
                    refreshing = false,
                    loading = false,
                )
            }
        }
    }
}
