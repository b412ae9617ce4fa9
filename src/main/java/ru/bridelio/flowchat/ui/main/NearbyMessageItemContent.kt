/*
 * Renders one row of a lazy list of nearby messages. It passes the message at the given index to
 * NearbyMessageBubble, together with the three stored colors.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.bridelio.flowchat.data.nearby.NearbyMessage

private class NearbyMessageItemContent(
    private val items: List<NearbyMessage>,
    private val bubbleIn: androidx.compose.ui.graphics.Color,
    private val textMain: androidx.compose.ui.graphics.Color,
    private val textMuted: androidx.compose.ui.graphics.Color,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // items must be the same list the lazy list was sized from, or the index lookup can fail.
        NearbyMessageBubble(items[index], bubbleIn, textMain, textMuted)
    }
}
