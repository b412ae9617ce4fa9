/*
 * Renders one chat row of a lazy list by index. It looks up the item, asks ChatMappers whether the
 * item's hash is in the pinned set, and draws ChatListRow with click and long-click lambdas bound
 * to that item. It then draws a translucent divider inset 76 dp beneath the row.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.data.ChatMappers
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors

private class ChatListItemRowContent(
    private val items: List<ChatListItemUi>,
    private val pinnedHashes: Set<String>,
    private val onChatClick: (ChatListItemUi) -> Unit,
    private val onChatLongClick: (ChatListItemUi) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val ui = items[index]
        val isPinned = ChatMappers.isPinned(ui.chatHash, pinnedHashes)
        ChatListRow(
            item = ui,
            isPinned = isPinned,
            onClick = remember(onChatClick, ui) { { onChatClick(ui) } },
            onLongClick = remember(onChatLongClick, ui) { { onChatLongClick(ui) } },
        )
        HorizontalDivider(
            modifier = Modifier.padding(start = 76.dp),
            color = FlowChatLightColors.border.copy(alpha = 0.4f),
        )
    }
}
