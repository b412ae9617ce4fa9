/*
 * Renders the localized label for marking all feed notifications, styled the same as the
 * search-clear text: 13 sp, primary colour, Inter.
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
internal fun RowScope.FeedHeaderOverlaysMarkAllText() {
    Text(
        stringResource(R.string.feed_notifications_mark_all),
        color = FlowChatLightColors.primary,
        fontSize = 13.sp,
        fontFamily = interFontFamily,
    )
}
