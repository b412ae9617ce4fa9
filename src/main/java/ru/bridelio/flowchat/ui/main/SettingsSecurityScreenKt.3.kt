package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

@Composable
private fun PremiumBadgeStyleRow(
    icon: @Composable () -> Unit,
    title: String,
    checked: Boolean,
    onClick: () -> Unit,
    showDivider: Boolean,
    badge: String? = null,
) {
    // The divider is drawn above the row.
    if (showDivider) {
        HorizontalDivider(thickness = 1.dp, color = FlowChatLightColors.border.copy(alpha = 0.88f))
    }
    // Clickable comes before padding, so the padded area is part of the tap target, while the
    // divider drawn above stays outside it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SettingsListIconBox {
            icon()
        }
        // Weight 1 gives the title all leftover width, which pushes the badge and check mark to
        // the trailing edge.
        Text(
            title,
            Modifier.weight(1f),
            color = FlowChatLightColors.textDark,
            fontSize = 16.sp,
            fontFamily = interFontFamily,
        )
        if (badge != null) {
            Text(
                text = badge,
                modifier = Modifier.padding(end = 4.dp),
                fontSize = 18.sp,
                fontFamily = interFontFamily,
            )
        }
        // No space is reserved when unchecked, so the badge moves to the trailing edge in the
        // check mark's place.
        if (checked) {
            Icon(
                imageVector = Icons.Outlined.Check,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = FlowChatLightColors.primary,
            )
        }
    }
}
