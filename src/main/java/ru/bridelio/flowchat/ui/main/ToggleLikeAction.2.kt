package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.bridelio.flowchat.data.FeedPostUi
import ru.bridelio.flowchat.data.FeedRepository

internal class ToggleLikeAction(
    private val post: FeedPostUi,
    private val scope: CoroutineScope,
    private val posts: MutableState<List<FeedPostUi>>,
    private val repository: FeedRepository
) : () -> Unit {
    override fun invoke() {
        val newLiked = !post.liked
        // Clamped at zero, so unliking at 0 gives 0, not -1. For example, 5 liked becomes 4
        // unliked.
        val newCount = (post.likesCount + if (newLiked) 1 else -1).coerceAtLeast(0)
        // Optimistic update before the server confirms
        updatePost(posts, post.postHash, LikeCopyUpdate(newCount, newLiked))
        // The job gets the pre-tap post, which LikeFailureCopy needs to restore.
        scope.launch {
            with(ToggleLikeJob(repository, post, posts)) {
                invoke()
            }
        }
    }
}
