/*
 * Same behavior as CommentCountListener: each count is forwarded with the bound post's hash to
 * onCommentCountChanged.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.FeedPostUi

internal class CommentCountListenerAlt(private val feedViewModel: FeedViewModel, private val post: FeedPostUi) :
    (Int) -> Unit {
    override fun invoke(count: Int) {
        feedViewModel.onCommentCountChanged(post.postHash, count)
    }
}
