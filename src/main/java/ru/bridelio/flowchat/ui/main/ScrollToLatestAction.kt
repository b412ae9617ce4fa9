package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal class ScrollToLatestAction(
    private val listState: LazyListState,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The second argument to scrollChatToLatest is always true here.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        scrollChatToLatest(listState, true)
    }
}

/** Brings the room's reversed list to its latest row (item 0), animated or at once. */
internal suspend fun scrollChatToLatest(listState: LazyListState, animate: Boolean) {
    if (animate) listState.animateScrollToItem(0) else listState.scrollToItem(0)
}
