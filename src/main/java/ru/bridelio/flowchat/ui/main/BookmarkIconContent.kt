/*
 * Draws a 20 dp bookmark icon for one feed post and runs the supplied callback when it is tapped.
 * The icon's shape and tint both follow the post's bookmarked flag.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.FeedPostUi
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors

/**
 * Holds no state of its own. The icon changes only when the caller supplies a post with a
 * different bookmarked value. Tapping just runs onBookmark.
 */
private class BookmarkIconContent(
    private val post: FeedPostUi,
    private val onBookmark: () -> Unit
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = if (post.bookmarked) {
                Icons.Filled.Bookmark
            } else {
                Icons.Filled.BookmarkBorder
            },
            contentDescription = stringResource(R.string.feed_bookmark),
            modifier = Modifier
                .size(20.dp)
                .clickable(onClick = onBookmark),
            tint = if (post.bookmarked) {
                // Bookmarked posts get the primary colour and others the muted text colour, so
                // colour and filled shape switch together.
                FlowChatLightColors.primary
            } else {
                FlowChatLightColors.textMuted
            }
        )
    }
}
