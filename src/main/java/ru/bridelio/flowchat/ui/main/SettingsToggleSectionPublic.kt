/*
 * Renders a stateless on/off settings card: the caller owns the value and receives every change
 * through onCheckedChange. The whole card and the Switch report through that one callback, so the
 * card shows the new position only after the caller passes the changed checked value back in.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * A settings card with a title, a muted explanation and a switch; tapping anywhere on the card
 * flips the value.
 */
@Composable
fun SettingsToggleSectionPublic(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // clickable sits after clip and before padding, so the ripple is rounded and covers the padded
    // area. It reports the negation of checked; for example, false becomes true.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(FlowChatLightColors.surface)
            .clickable { onCheckedChange(!checked) }
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // weight(1f) gives the texts all the width left after the switch, so long titles wrap
        // instead of pushing the switch off the card.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                title,
                color = FlowChatLightColors.textDark, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                fontFamily = interFontFamily
            )
            Text(subtitle, color = FlowChatLightColors.textMuted, fontSize = 14.sp, fontFamily = interFontFamily)
        }
        // The Switch reports its own new value, which is the same negation the card's click sends.
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
