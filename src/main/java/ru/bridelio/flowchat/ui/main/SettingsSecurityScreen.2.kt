package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

@Composable
private fun SettingsInfoRow(
    icon: @Composable () -> Unit,
    title: String,
    subtitle: String,
    value: String,
    showDivider: Boolean,
) {
    // The divider goes above the row rather than below it, so a row with showDivider false has no
    // line between it and whatever precedes it.
    if (showDivider) {
        HorizontalDivider(
            thickness = 1.dp,
            color = FlowChatLightColors.border.copy(alpha = 0.88f),
        )
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SettingsListIconBox { icon() }
        // Weight 1f gives the title block all width left after the icon and value, which pins the
        // value text to the row's end edge.
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(
                text = title,
                fontFamily = interFontFamily,
                fontSize = 16.sp,
                color = FlowChatLightColors.textDark,
            )
            Text(
                text = subtitle,
                modifier = Modifier.padding(top = 4.dp),
                fontFamily = interFontFamily,
                fontSize = 13.sp,
                color = FlowChatLightColors.textMuted,
            )
        }
        // The value is measured before the weighted column gets its share, so long titles and
        // subtitles lose width first.
        Text(
            text = value,
            fontFamily = interFontFamily,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            color = FlowChatLightColors.primary,
        )
    }
}
