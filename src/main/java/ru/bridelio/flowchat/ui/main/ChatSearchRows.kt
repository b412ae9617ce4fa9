/*
 * Renders the three kinds of chat search result through one shared row layout: a full-width
 * clickable row with an optional avatar, a one-line title, a muted subtitle of up to two lines and
 * an optional trailing label. The user, group and message wrappers each turn their data into a
 * title, a subtitle, an avatar and trailing text, and pass the click handler through unchanged.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import ru.bridelio.flowchat.data.ChatSearchGroupUi
import ru.bridelio.flowchat.data.ChatSearchUserUi
import ru.bridelio.flowchat.data.GlobalMessageSearchResultUi
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

/** Search result rows: a 48dp avatar (or none for messages) with a title and a muted line. */
@Composable
private fun ChatSearchRow(
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    avatar: (@Composable () -> Unit)?,
    trailing: String = "",
) {
    // clickable comes before padding, so the touch area also covers the padded edges.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null avatar draws nothing, so the text column starts right at the left padding.
        avatar?.invoke()
        // weight(1f) gives the text whatever space the avatar and the trailing label leave, so a
        // long title ellipsizes instead of pushing the label off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                title,
                color = FlowChatLightColors.textDark,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = interFontFamily,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                subtitle,
                color = FlowChatLightColors.textMuted,
                fontSize = 13.sp,
                fontFamily = interFontFamily,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // An empty trailing string draws nothing; of the three wrappers, only the message row
        // passes one.
        if (trailing.isNotEmpty()) {
            Text(trailing, color = FlowChatLightColors.textMuted, fontSize = 12.sp, fontFamily = interFontFamily)
        }
    }
}

@Composable
internal fun ChatSearchUserRow(ui: ChatSearchUserUi, onClick: () -> Unit) {
    // A blank display name falls back to the handle. For example, name "" with username "user1"
    // gives the title "@user1" and the subtitle "@user1". If both are blank, the title is "@" and
    // the subtitle is empty.
    ChatSearchRow(
        title = ui.name.ifBlank { "@" + ui.username },
        subtitle = if (ui.username.isNotBlank()) "@" + ui.username else "",
        onClick = onClick,
        avatar = { MemberAvatar(ui.avatarLetters, ui.avatarColor, ui.avatarUrl, 48.dp) },
    )
}

@Composable
internal fun ChatSearchGroupRow(item: ChatSearchGroupUi, onClick: () -> Unit) {
    // Channels count subscribers and other groups count members; membersCount fills the format
    // argument of whichever string is chosen.
    ChatSearchRow(
        title = item.name,
        subtitle = stringResource(
            if (item.isChannel) R.string.chat_info_subscribers_count else R.string.chat_info_members_count,
            item.membersCount,
        ),
        onClick = onClick,
        avatar = { MemberAvatar(item.avatarLetters, item.avatarColor, item.avatarUrl, 48.dp) },
    )
}

@Composable
internal fun ChatSearchMessageRow(ui: GlobalMessageSearchResultUi, onClick: () -> Unit) {
    // Message results have no avatar. The subtitle puts the sender in front when known, so sender
    // "Bob" with snippet "hi" gives "Bob: hi", and the time goes in the trailing slot.
    ChatSearchRow(
        title = ui.chatName,
        subtitle = if (ui.senderName.isNotBlank()) ui.senderName + ": " + ui.snippet else ui.snippet,
        onClick = onClick,
        avatar = null,
        trailing = ui.timeLabel,
    )
}
