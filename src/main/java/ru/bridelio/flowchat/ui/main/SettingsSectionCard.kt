/*
 * Draws a muted, semi-bold section title and then a full-width card with 12dp rounded corners in
 * the surface colour, filled by the caller's content. Both are emitted without a wrapper, so the
 * gap between them comes from the caller's arrangement plus the title's 4dp bottom padding.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

/**
 * Section title above a rounded card, as the privacy screen draws its sections; title and card
 * go into the caller's Column as siblings.
 */
@Composable
internal fun SettingsSectionCard(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    Text(
        text = title,
        modifier = Modifier.padding(start = 4.dp, bottom = 4.dp),
        color = FlowChatLightColors.textMuted,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = interFontFamily,
    )
    // clip comes before background, so the surface colour is painted inside the rounded shape
    // rather than as a square.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(FlowChatLightColors.surface),
        content = content,
    )
}
