package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.MutableState
import ru.bridelio.flowchat.data.FeedPostUi

private class BookmarkCountChange(
    private val post: FeedPostUi,
    private val posts: MutableState<List<FeedPostUi>>,
) : (Int) -> Unit {
    /**
     * Hands updatePost a copy with only commentsCount replaced, matched by this hash.
     */
    override fun invoke(count: Int) {
        updatePost(posts, post.postHash) { feedPost ->
            feedPost.copy(commentsCount = count)
        }
    }
}
