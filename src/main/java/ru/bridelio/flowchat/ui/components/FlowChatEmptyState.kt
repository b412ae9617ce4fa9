/*
 * Lays out an empty-list message as a centred column: the caller's icon, a semibold title and,
 * when given, a muted subtitle, spaced 8dp apart.
 */
package ru.bridelio.flowchat.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

/** Centred placeholder for an empty list: icon, title and an optional subtitle. */
@Composable
fun FlowChatEmptyState(
    icon: @Composable () -> Unit,
    title: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp, vertical = 48.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon is drawn exactly as passed, so its size and tint come from the caller.
        icon()
        Text(
            text = title,
            color = FlowChatLightColors.textDark,
            fontFamily = interFontFamily,
            fontWeight = FontWeight.SemiBold,
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
        )
        // A null, empty or whitespace-only subtitle is left out entirely, so no 8dp gap is added
        // for it either.
        if (!subtitle.isNullOrBlank()) {
            Text(
                text = subtitle,
                color = FlowChatLightColors.textMuted,
                fontFamily = interFontFamily,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}
