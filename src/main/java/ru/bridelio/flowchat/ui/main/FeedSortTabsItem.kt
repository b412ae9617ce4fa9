/*
 * Shows the sort tabs as a lazy list item, marking the state's current sort mode and sending
 * choices to a remembered setSortMode reference.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

@Composable
fun LazyItemScope.FeedSortTabsItem(
    viewModel: FeedViewModel,
    state: State<FeedScreenState>,
) {
    FeedSortTabs(
        selected = state.value.sortMode,
        onSelect = remember(viewModel) { viewModel::setSortMode },
    )
}
