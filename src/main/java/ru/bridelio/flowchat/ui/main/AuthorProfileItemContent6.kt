/*
 * Renders the post at a given lazy list index through FeedPostCard, binding each card callback to
 * that post. View model calls handle likes, hot marks, downloads, spoiler reveals and new
 * comments. Repository methods are passed directly for loading and sending comments, and the
 * author and mention callbacks are forwarded as given.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.R
import ru.bridelio.flowchat.data.FeedPostUi

internal class AuthorProfileItemContent6(
    private val items: List<FeedPostUi>,
    private val httpClient: OkHttpClient,
    private val feedViewModel: FeedViewModel,
    private val context: Context,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val repository: ru.bridelio.flowchat.data.FeedRepository,
    private val onAuthorClick: (String) -> Unit,
    private val onMentionClick: (String) -> Unit,
    private val snackbarHostState: SnackbarHostState,
    private val menuPostDelegate: MutableState<FeedPostUi?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // The index is used directly on items, so an index past its end throws and the list's item
        // count must equal items.size.
        val post = items[index]
        // The menu action only records the chosen post in menuPostDelegate. The share action calls
        // sharePost and then launches the post_shared snackbar on scope, since showing it
        // suspends.
        FeedPostCard(
            post = post,
            httpClient = httpClient,
            onLikeClick = { feedViewModel.toggleLike(post) },
            onHotClick = { feedViewModel.toggleHot(post) },
            onShareClick = {
                sharePost(context, post)
                scope.launch { snackbarHostState.showSnackbar(context.getString(R.string.post_shared)) }
            },
            onMenuClick = { menuPostDelegate.value = post },
            onCommentLikeClick = { comment -> feedViewModel.toggleCommentLike(post.id, comment) },
            loadComments = repository::loadComments,
            sendComment = repository::sendComment,
            onDownloadClick = { feedViewModel.downloadPost(post) },
            onSpoilerClick = { spoilerId -> feedViewModel.revealSpoiler(post.id, spoilerId) },
            onAuthorClick = onAuthorClick,
            onMentionClick = onMentionClick,
            onCommentClick = { commentText, onSuccess ->
                feedViewModel.addComment(post.id, commentText, onSuccess)
            },
        )
    }
}
