/*
 * Draws a settings row with a globe icon, a label that depends on whether the chat is a channel,
 * and a switch bound to groupInfo.subscribersVisible. The layout matches the public-visibility
 * row, except for an extra top gap. Each toggle goes to onSetSubscribersVisible, and the switch
 * holds no local state. The new position only appears once the caller supplies an updated
 * groupInfo.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.ChatListItemUi
import ru.bridelio.flowchat.data.GroupInfoUi
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

/** Строка с переключателем видимости подписчиков группы или канала. */
@Composable
internal fun LazyItemScope.GroupSettingsSubscribersItem(
    chat: ChatListItemUi,
    groupInfo: GroupInfoUi,
    onSetSubscribersVisible: (Boolean) -> Unit,
) {
    // The first padding(top = 8.dp) comes before clip and background, so it acts as an outer
    // margin above the rounded surface and separates this row from the one before it. The later
    // padding is the inner spacing inside the surface.
    val fillmax =
        Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(FlowChatLightColors.surface)
            .padding(horizontal = 14.dp, vertical = 10.dp)

    // Vertical centring keeps the icon and switch lined up with the middle of the label, even when
    // the label wraps onto two lines.
    Row(
        modifier = fillmax,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Filled.Public,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = FlowChatLightColors.primary
        )
        // weight(1f) makes the label fill the space between the fixed icon and the switch, keeping
        // the switch at the right edge.
        Text(
            text = stringResource(
                if (chat.isChannel) R.string.group_settings_subscribers_visible_channel
                else R.string.group_settings_subscribers_visible_group
            ),
            modifier = Modifier.weight(1f).padding(start = 12.dp),
            color = FlowChatLightColors.textDark,
            fontSize = 15.sp,
            fontFamily = interFontFamily,
        )
        // checked reads groupInfo.subscribersVisible directly on every recomposition. A tap has no
        // visible effect until the callback leads the caller to pass a changed groupInfo.
        Switch(
            checked = groupInfo.subscribersVisible,
            onCheckedChange = onSetSubscribersVisible,
            colors = SwitchDefaults.colors(checkedTrackColor = FlowChatLightColors.primary),
        )
    }
}
