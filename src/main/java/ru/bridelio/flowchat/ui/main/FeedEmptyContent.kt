/*
 * Renders the feed's empty or error placeholder, optionally topped by the sort tabs, inside a box
 * that is at least pullRefreshMinHeight tall. Every field is read through the passed State during
 * composition, so the error text, search flag and sort mode follow the current FeedScreenState.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.bridelio.flowchat.R

@Composable
fun FeedEmptyContent(
    pullRefreshMinHeight: Dp,
    showSortTabs: Boolean,
    viewModel: FeedViewModel,
    state: State<FeedScreenState>,
) {
    // The minimum height comes from the caller, so the box never shrinks below it however short
    // the message is.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = pullRefreshMinHeight),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (showSortTabs) {
                // The method reference is remembered with viewModel as key, so it is rebuilt only
                // when a different view model is passed in.
                FeedSortTabs(
                    selected = state.value.sortMode,
                    onSelect = remember(viewModel) { viewModel::setSortMode },
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 12.dp),
                )
            }
            // A non-null error always becomes the title. Without one, an active search gives the
            // no-results string and otherwise the plain empty string.
            val emptyMessage = state.value.error
                ?: if (state.value.searchActive) {
                    stringResource(R.string.feed_search_no_results)
                } else {
                    stringResource(R.string.feed_empty)
                }
            // The subtitle appears only in the plain empty case, with no error and no active
            // search; an error with search off, for example, still gets null.
            FeedEmptyState(
                title = emptyMessage,
                subtitle = if (state.value.error == null &&
                    !state.value.searchActive
                ) {
                    stringResource(R.string.feed_empty_subtitle)
                } else {
                    null
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}
