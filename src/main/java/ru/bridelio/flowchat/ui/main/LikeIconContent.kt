/*
 * Draws a 20 dp heart icon for a feed post. It is filled and in the primary colour when the post
 * is liked, and outlined and in the muted text colour otherwise.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.FeedPostUi
import ru.bridelio.flowchat.ui.theme.FlowChatLightColors

/**
 * Unlike the bookmark icon, it takes no callback and has no clickable modifier, so taps are not
 * handled here.
 */
private class LikeIconContent(private val post: FeedPostUi) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = if (post.liked) {
                Icons.Filled.Favorite
            } else {
                Icons.Filled.FavoriteBorder
            },
            contentDescription = stringResource(R.string.feed_like),
            modifier = Modifier.size(20.dp),
            tint = if (post.liked) {
                FlowChatLightColors.primary
            } else {
                FlowChatLightColors.textMuted
            }
        )
    }
}
