/*
 * Builds one chat row for a lazy list index. It looks up the item and checks whether it is pinned
 * against the UI state's pinned hashes. It then gives the row click and long-click actions that
 * read the item through a State, so callbacks that are remembered still see the latest item.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.data.ChatMappers

/** Контент элемента списка чатов. */
class ChatListItemContent(
    private val items: List<ChatListItemUi>,
    private val viewModel: ChatsViewModel,
    private val uiState: State<ChatsUiState>,
    private val menuChat: MutableState<ChatListItemUi?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]

        // rememberUpdatedState держит актуальный элемент для запомненных обработчиков.
        val latestChat = rememberUpdatedState(item)

        val isPinned = ChatMappers.isPinned(item.chatHash, uiState.value.pinnedHashes)

        // Keyed on chatHash, the same action object lasts across recompositions of one chat, and
        // reading latestChat means it never opens a stale copy of that item.
        val onClick = remember(viewModel, item.chatHash) { OpenLatestChatAction(viewModel, latestChat) }
        val onLongClick = remember(item.chatHash) { SetMenuChatAction(latestChat, menuChat) }

        ChatListRow(
            item = item,
            isPinned = isPinned,
            onClick = onClick,
            onLongClick = onLongClick,
        )
    }
}
