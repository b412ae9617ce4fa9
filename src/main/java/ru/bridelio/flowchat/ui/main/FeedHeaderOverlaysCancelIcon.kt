/*
 * Draws an outlined close icon for cancelling a feed header overlay, with no size or click
 * handling of its own.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors

@Composable
internal fun FeedHeaderOverlaysCancelIcon() {
    // Any clickable wrapper must come from the caller; the icon only reads its accessibility label
    // from resources.
    Icon(
        Icons.Outlined.Close,
        contentDescription = stringResource(R.string.feed_cancel),
        tint = FlowChatLightColors.textDark,
    )
}
