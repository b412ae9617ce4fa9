/*
 * Renders the localized label for clearing the feed search as 13 sp text in the primary colour and
 * the Inter font.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors
import ru.bridelio.flowchat.ui.theme.interFontFamily

@Composable
internal fun RowScope.FeedHeaderOverlaysClearText() {
    Text(
        stringResource(R.string.feed_search_clear),
        color = FlowChatLightColors.primary,
        fontSize = 13.sp,
        fontFamily = interFontFamily,
    )
}
