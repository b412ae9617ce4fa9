/*
 * Shows sort tabs, when showSortTabs is true, above a loading skeleton that fills the rest of the
 * screen.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.bridelio.flowchat.ui.components.FeedListSkeleton

@Composable
internal fun FeedTabSortContent(
  showSortTabs: Boolean,
  viewModel: FeedViewModel,
  state: State<FeedScreenState>,
) {
  Column(modifier = Modifier.fillMaxSize()) {
    if (showSortTabs) {
      // The selected tab follows state.value.sortMode, and a tap calls viewModel.setSortMode.
      FeedSortTabs(
        selected = state.value.sortMode,
        onSelect = viewModel::setSortMode,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 12.dp),
      )
    }
    // weight(1f) gives the skeleton all the height the tabs leave.
    FeedListSkeleton(Modifier.weight(1f))
  }
}
