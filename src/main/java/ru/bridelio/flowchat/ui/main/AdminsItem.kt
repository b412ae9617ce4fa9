/*
 * Draws one tappable lazy-list row with a shield icon and the administrators label, calling
 * onOpenAdmins when tapped.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

@Composable
internal fun LazyItemScope.AdminsItem(onOpenAdmins: () -> Unit) {
    // Modifier order matters: the top padding sits outside the clip and click area as spacing from
    // the row above, clip comes before clickable so the touch ripple follows the 12dp rounded
    // corners, and the last padding insets the content inside the tappable area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onOpenAdmins)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a null description, accessibility services read only the text label of this row.
        Icon(
            imageVector = Icons.Filled.Shield,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = FlowChatLightColors.primary,
        )
        // Weight 1f gives the label all the width left after the 20dp icon and its 12dp start gap.
        Text(
            text = stringResource(R.string.chat_info_administrators),
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp),
            color = FlowChatLightColors.textDark,
            fontSize = 15.sp,
            fontFamily = interFontFamily,
        )
    }
}
