/*
 * Toggles the bookmark on the captured post through the feed view model, keyed by the post's hash.
 */
package ru.bridelio.flowchat.ui.main

internal class AuthorProfileBookmarkAction(
    private val feedViewModel: FeedViewModel,
    private val post: ru.bridelio.flowchat.data.FeedPostUi
) : Function0<Unit> {
    override fun invoke() {
        feedViewModel.toggleBookmark(post.postHash)
    }
}
