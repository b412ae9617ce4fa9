package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

// A row composable that draws an optional divider, an icon box, a title with a muted subtitle,
// and a text action button.

@Composable
private fun SettingsActionRow(
    icon: @Composable () -> Unit,
    title: String,
    subtitle: String,
    actionLabel: String,
    onClick: () -> Unit,
    showDivider: Boolean,
    enabled: Boolean = true,
) {
    // The divider is drawn above the row, outside its padding, so it spans the full width and
    // separates this row from the one before it.
    if (showDivider) {
        HorizontalDivider(
            thickness = 1.dp,
            color = FlowChatLightColors.border.copy(alpha = 0.88f),
        )
    }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SettingsListIconBox { icon() }
        // Weight 1 gives the text column all width left after the icon and button, so long titles
        // wrap instead of pushing the button out of the row.
        Column(Modifier.weight(1f)) {
            Text(title, color = FlowChatLightColors.textDark, fontSize = 16.sp, fontFamily = interFontFamily)
            Text(
                subtitle,
                color = FlowChatLightColors.textMuted,
                fontSize = 13.sp,
                fontFamily = interFontFamily,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        // Only clicks are switched off when disabled. The label's explicit primary colour
        // overrides the button's content colour, so a disabled action keeps the same colour.
        TextButton(onClick = onClick, enabled = enabled) {
            Text(actionLabel, color = FlowChatLightColors.primary)
        }
    }
}
