/*
 * Toggles a like for one post through the repository, then applies either the result or a revert
 * to the captured snapshot to the shared posts list.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.bridelio.flowchat.data.FeedPostUi
import ru.bridelio.flowchat.data.FeedRepository

internal class ToggleLikeJob(
    private val repository: FeedRepository,
    private val post: FeedPostUi,
    private val posts: MutableState<List<FeedPostUi>>
) {
    suspend fun CoroutineScope.invoke() {
        val result = runCatching { repository.toggleLike(post.postHash) }
        // The result is destructured as liked first, then count.
        result.onSuccess { (liked, count) ->
            updatePost(posts, post.postHash, LikeResultCopy(count, liked))
        }
        // Restore the state from before the optimistic update
        result.onFailure {
            updatePost(posts, post.postHash, LikeFailureCopy(post))
        }
    }
}
