/*
 * Draws one search-group row of a lazy list by index, with a click lambda bound to that group and
 * a divider inset 76 dp beneath it.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.bridelio.flowchat.data.ChatSearchGroupUi
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors

internal class ChatSearchGroupRowContent(
    private val items: List<ChatSearchGroupUi>,
    private val onGroupClick: (ChatSearchGroupUi) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val group = items[index]
        ChatSearchGroupRow(
            item = group,
            onClick = remember(onGroupClick, group) { { onGroupClick(group) } },
        )
        HorizontalDivider(
            modifier = Modifier.padding(start = 76.dp),
            color = FlowChatLightColors.border.copy(alpha = 0.4f),
        )
    }
}
