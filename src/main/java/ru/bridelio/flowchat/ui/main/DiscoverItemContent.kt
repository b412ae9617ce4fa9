/*
 * Renders one discover channel row in a lazy list: invoke picks the channel at the given index and
 * passes it to FeedDiscoverChannelRow, and both click callbacks report that channel's userHash.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.bridelio.flowchat.data.DiscoverChannelUi

private class DiscoverItemContent(
    private val items: List<DiscoverChannelUi>,
    private val followsAvailable: Boolean,
    private val onChannelClick: (String) -> Unit,
    private val onFollowClick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws here, so the list's item count must match items.size.
        val channel = items[index]
        FeedDiscoverChannelRow(
            channel = channel,
            showFollow = followsAvailable,
            onClick = { onChannelClick(channel.userHash) },
            onFollowClick = { onFollowClick(channel.userHash) },
        )
    }
}
