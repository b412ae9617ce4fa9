/*
 * Shows the muted, bold count header above a chat's member list, worded for subscribers or
 * members.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.data.GroupMemberUi
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

@Composable
internal fun LazyItemScope.MembersCountItem(
    chat: ChatListItemUi,
    members: List<GroupMemberUi>,
) {
    // The header comes from a format string picked by chat.isChannel, with members.size as its
    // argument; for example, a channel with 3 entries in members uses the subscribers string
    // filled with 3, and an empty list gives 0.
    Text(
        text = stringResource(
            if (chat.isChannel) {
                R.string.chat_info_subscribers_count
            } else {
                R.string.chat_info_members_count
            },
            members.size,
        ),
        modifier = Modifier.padding(top = 22.dp, bottom = 6.dp),
        color = FlowChatLightColors.textMuted,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = interFontFamily,
    )
}
