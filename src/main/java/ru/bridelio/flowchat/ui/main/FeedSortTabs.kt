/*
 * Renders a row of two pill-shaped chips that switch the feed between recommended and recent
 * ordering. FeedSortTabs compares the current mode with each chip's mode to pick the highlighted
 * chip, and a tap sends that chip's mode through onSelect. Nothing is remembered here, so the
 * caller must store the chosen mode and pass it back as selected for the highlight to move.
 * FeedSortChip draws each chip and switches its shadow, gradient, border and text colour on the
 * selected flag.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.FeedSortMode
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

@Composable
fun FeedSortTabs(
    selected: FeedSortMode,
    onSelect: (FeedSortMode) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each chip is highlighted only by equality with its own mode, so if selected matches
        // neither mode, neither chip appears selected.
        FeedSortChip(
            text = stringResource(R.string.feed_tab_recommended),
            selected = selected == FeedSortMode.RECOMMENDED,
            onClick = { onSelect(FeedSortMode.RECOMMENDED) },
        )
        FeedSortChip(
            text = stringResource(R.string.feed_tab_new),
            selected = selected == FeedSortMode.RECENT,
            onClick = { onSelect(FeedSortMode.RECENT) },
        )
    }
}

@Composable
private fun FeedSortChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The 999.dp radius is far larger than half the chip's height, so both ends render as full
    // semicircles.
    val shape = RoundedCornerShape(999.dp)
    // Modifier order matters: clickable comes before padding, so the whole pill including its
    // padding responds to taps. The selected chip keeps a 1.dp border in Transparent, so both
    // states have the same outer size and the row does not shift when the selection changes.
    Text(
        text = text,
        modifier = Modifier
            .clip(shape)
            .then(
                if (selected) {
                    // Only the selected chip gets this shadow, tinted with the primary colour at
                    // 35% alpha.
                    Modifier.shadow(
                        elevation = 6.dp,
                        shape = shape,
                        clip = false,
                        ambientColor = FlowChatLightColors.primary.copy(alpha = 0.35f),
                        spotColor = FlowChatLightColors.primary.copy(alpha = 0.35f),
                    )
                } else {
                    // A bare Modifier adds nothing, so then() leaves the chain unchanged for
                    // unselected chips.
                    Modifier
                },
            )
            .background(
                if (selected) {
                    // Selected chips fill with a gradient from the primary colour at 88% alpha to
                    // a fixed colour, under white text.
                    Brush.linearGradient(
                        colors = listOf(
                            FlowChatLightColors.primary.copy(alpha = 0.88f),
                            Color(0xFF6D28D9),
                        ),
                    )
                } else {
                    // Unselected chips use a faint gradient from surface to hoverBg at 35% alpha,
                    // under dark text.
                    Brush.linearGradient(
                        colors = listOf(
                            FlowChatLightColors.surface,
                            FlowChatLightColors.hoverBg.copy(alpha = 0.35f),
                        ),
                    )
                },
            )
            .border(
                width = 1.dp,
                color = if (selected) Color.Transparent else FlowChatLightColors.border.copy(alpha = 0.85f),
                shape = shape,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (selected) Color.White else FlowChatLightColors.textDark,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = interFontFamily,
    )
}
