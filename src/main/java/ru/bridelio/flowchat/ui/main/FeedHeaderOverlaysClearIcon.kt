/*
 * Draws the same outlined close glyph as the cancel icon, but as the search-clear control, with
 * its own accessibility string and the muted tint.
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
internal fun FeedHeaderOverlaysClearIcon() {
    // No modifier is passed, so the size and touch area come from the Icon defaults and from
    // whatever parent wraps it.
    Icon(
        Icons.Outlined.Close,
        contentDescription = stringResource(R.string.feed_search_clear_aria),
        tint = FlowChatLightColors.textMuted,
    )
}
