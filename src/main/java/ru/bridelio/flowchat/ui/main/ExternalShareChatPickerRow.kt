/*
 * Draws one tappable chat row for the share picker. An instance holds the list and the pick
 * callback, and calling it with an index draws that chat's avatar and name, followed by a divider.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

internal class ExternalShareChatPickerRow(
    private val items: List<ChatListItemUi>,
    private val onPick: (ChatListItemUi) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val ui = items[i]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onPick(ui) }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChatAvatar(ui, 44.dp)
            // The weight gives the name column the width left after the 44dp avatar and the 12dp
            // gap, which lets the one-line ellipsis cut long names.
            Column(Modifier.weight(1f)) {
                Text(
                    text =
                        if (ui.isSelfChat) {
                            stringResource(R.string.chats_favorites)
                        } else {
                            ui.name
                        },
                    color = FlowChatLightColors.textDark,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = interFontFamily,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        // A divider is drawn after every row, the last one included.
        HorizontalDivider(color = FlowChatLightColors.border.copy(alpha = 0.4f))
    }
}
