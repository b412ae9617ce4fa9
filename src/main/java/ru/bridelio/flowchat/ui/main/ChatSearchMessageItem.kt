/*
 * Renders the global message search result at a given index as a row, then draws a divider inset
 * from the start and faded below it.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.bridelio.flowchat.data.GlobalMessageSearchResultUi
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors

@Composable
internal fun LazyItemScope.ChatSearchMessageItem(
    index: Int,
    items: List<GlobalMessageSearchResultUi>,
    onMessageResultClick: (GlobalMessageSearchResultUi) -> Unit,
) {
    // Throws IndexOutOfBoundsException if index is outside items.
    val ui = items[index]
    // Keyed on both the callback and the item, so the same lambda is reused across recompositions
    // until either one changes.
    val onClick = remember(onMessageResultClick, ui) { { onMessageResultClick(ui) } }
    ChatSearchMessageRow(ui, onClick)
    // The divider begins 76dp from the start edge, and its border color is drawn at 0.4 alpha.
    HorizontalDivider(
        modifier = Modifier.padding(start = 76.dp),
        color = FlowChatLightColors.border.copy(alpha = 0.4f),
    )
}
