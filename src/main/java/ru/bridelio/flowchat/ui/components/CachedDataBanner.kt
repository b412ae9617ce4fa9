/*
 * Draws a full-width notice strip: a row faintly tinted with the light primary colour holding one
 * caller-supplied text in that colour.
 */
package ru.bridelio.flowchat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

@Composable
fun CachedDataBanner(
    text: String,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier applies first; the 8% tint precedes padding, so the tint also covers
    // the padded area.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(FlowChatLightColors.primary.copy(alpha = 0.08f))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Text wraps by default, so a long message makes the row taller.
        Text(
            text = text,
            color = FlowChatLightColors.primary,
            fontSize = 13.sp,
            fontFamily = interFontFamily
        )
    }
}
