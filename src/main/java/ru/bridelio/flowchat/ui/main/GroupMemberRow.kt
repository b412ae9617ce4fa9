/*
 * Draws one entry in a lazy list of group members: a round avatar, the member's name and, when
 * allowed, a button that reports a kick request. The list, the permission flag and the kick
 * callback are fixed when the class is built. The list is meant to call invoke with an item index
 * for each row. The avatar shows a remote image when a URL is present, and text on a colored
 * circle otherwise.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.bridelio.flowchat.data.GroupMemberUi
import ru.bridelio.flowchat.ui.components.FlowChatAsyncImage
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * items is read by position in invoke, canManageMembers decides whether kick buttons can appear,
 * and onKickMember is called when one is pressed.
 */
internal class GroupMemberRow(
    private val items: List<GroupMemberUi>,
    private val canManageMembers: Boolean,
    private val onKickMember: (GroupMemberUi) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items' bounds; an index past the end throws
        // IndexOutOfBoundsException.
        val ui = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Falls back to the theme's primary color when the stored color string can't be parsed
            val avatarColor = runCatching { Color(android.graphics.Color.parseColor(ui.avatarColor)) }
                .getOrDefault(FlowChatLightColors.primary)
            // The 40dp circle is filled with avatarColor, so the color shows behind the initials
            // and around any transparent parts of the image.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(avatarColor),
                contentAlignment = Alignment.Center
            ) {
                // A URL that is empty or only whitespace counts as absent, so ui.avatar is shown
                // as white bold text instead.
                if (ui.avatarUrl.isNotBlank()) {
                    FlowChatAsyncImage(
                        model = ui.avatarUrl,
                        contentDescription = null,
                        modifier = Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                    )
                } else {
                    Text(
                        ui.avatar,
                        color = Color.White,
                        fontFamily = interFontFamily,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // weight(1f) gives the name all leftover width, which pushes the kick button to the
            // trailing edge.
            Text(
                text = ui.name,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp),
                color = FlowChatLightColors.textDark,
                fontSize = 15.sp,
                fontFamily = interFontFamily
            )
            // The role check is case-sensitive, so "owner" hides the button but "Owner" does not;
            // with canManageMembers true, isSelf false and role "member", the button is shown.
            if (canManageMembers && !ui.isSelf && ui.role != "owner") {
                IconButton(onClick = { onKickMember(ui) }) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = null
                    )
                }
            }
        }
    }
}
