/*
 * Function object that forwards each chosen FeedSortMode to the view model's setSortMode.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.FeedSortMode

private class SetSortModeRef(
    private val viewModel: FeedViewModel,
) : (FeedSortMode) -> Unit {
    override fun invoke(
        sortMode: FeedSortMode,
    ) = viewModel.setSortMode(sortMode)
}
