/*
 * Draws one settings row inside a lazy list: a globe icon, a label picked by whether the chat is a
 * channel, and a switch. The switch shows the isPublic value it is given and passes each toggle to
 * onSetPublic without keeping state of its own. The row therefore changes only when the caller
 * recomposes it with a new isPublic value.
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
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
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
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

/** Строка с переключателем публичности группы или канала. */
@Composable
internal fun LazyItemScope.GroupSettingsPublicItem(
    chat: ChatListItemUi,
    isPublic: Boolean,
    onSetPublic: (Boolean) -> Unit,
) {
    // Order matters here: clip and background come before the inner padding, so the rounded
    // surface also covers the padding, and the content sits 14dp and 10dp inside it. Putting the
    // padding first would shrink the coloured area to the content.
    val fillmax =
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(FlowChatLightColors.surface)
            .padding(horizontal = 14.dp, vertical = 10.dp)
    Row(
        modifier = fillmax,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With contentDescription set to null, accessibility services skip the icon and rely on
        // the label text.
        Icon(
            imageVector = Icons.Filled.Public,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = FlowChatLightColors.primary
        )
        // weight(1f) gives the label all the width left over after the fixed-size icon and switch.
        // This pushes the switch to the right edge, and long labels wrap instead of crowding it.
        Text(
            text = stringResource(
                if (chat.isChannel) R.string.group_settings_public_channel
                else R.string.group_settings_public_group
            ),
            modifier = Modifier.weight(1f).padding(start = 12.dp),
            color = FlowChatLightColors.textDark,
            fontSize = 15.sp,
            fontFamily = interFontFamily,
        )
        // Only the checked track colour is overridden; the other switch colours keep the Material
        // 3 defaults.
        Switch(
            checked = isPublic,
            onCheckedChange = onSetPublic,
            colors = SwitchDefaults.colors(checkedTrackColor = FlowChatLightColors.primary),
        )
    }
}
