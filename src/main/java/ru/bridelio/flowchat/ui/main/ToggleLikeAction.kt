package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.bridelio.flowchat.data.FeedPostUi
import ru.bridelio.flowchat.data.FeedRepository

/**
 * Like toggle for one post: through the feed view model, or, for a screen that keeps its own post
 * list, optimistically on that list with the repository call behind it.
 */
internal class ToggleLikeAction private constructor(
    private val feedViewModel: FeedViewModel?,
    private val post: FeedPostUi,
    private val scope: CoroutineScope?,
    private val posts: MutableState<List<FeedPostUi>>?,
    private val repository: FeedRepository?,
) : () -> Unit {
    constructor(feedViewModel: FeedViewModel, post: FeedPostUi) : this(feedViewModel, post, null, null, null)

    constructor(
        post: FeedPostUi,
        scope: CoroutineScope,
        posts: MutableState<List<FeedPostUi>>,
        repository: FeedRepository,
    ) : this(null, post, scope, posts, repository)

    /**
     * Keyed by the captured post's hash; calling twice sends two toggles.
     */
    override fun invoke() {
        if (feedViewModel != null) {
            feedViewModel.toggleLike(post.postHash)
            return
        }
        val scope = requireNotNull(scope)
        val posts = requireNotNull(posts)
        val repository = requireNotNull(repository)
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
