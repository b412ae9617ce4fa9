package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal class ScrollToLatestAction(
    private val listState: LazyListState,
) : suspend CoroutineScope.() -> Unit {
    /**
     * The second argument to scrollChatToLatest is always true here.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        scrollChatToLatest(listState, true)
    }
}
