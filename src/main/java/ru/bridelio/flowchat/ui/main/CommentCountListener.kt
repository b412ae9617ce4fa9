/*
 * Callback bound to one post that sends each new comment count, with that post's hash, to the feed
 * view model.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.FeedPostUi

internal class CommentCountListener(private val feedViewModel: FeedViewModel, private val post: FeedPostUi) :
    (Int) -> Unit {
    override fun invoke(count: Int) {
        feedViewModel.onCommentCountChanged(post.postHash, count)
    }
}
