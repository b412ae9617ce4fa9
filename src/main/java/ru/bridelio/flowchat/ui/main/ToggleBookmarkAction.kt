/*
 * Callback that toggles the bookmark of the bound post through the feed view model, by post hash.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.FeedPostUi

internal class ToggleBookmarkAction(private val feedViewModel: FeedViewModel, private val post: FeedPostUi) :
    () -> Unit {
    override fun invoke() {
        feedViewModel.toggleBookmark(post.postHash)
    }
}
