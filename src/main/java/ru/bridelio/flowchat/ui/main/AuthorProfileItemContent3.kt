/*
 * Builds one row of a lazy post list: given a row index, it takes that post and passes it to
 * FeedPostCard with callbacks that each close over the post. Likes, hot marks, downloads, spoilers
 * and new comments go to the view model. Comment loading and sending go straight to the
 * repository, and author and mention clicks pass through unchanged.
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

internal class AuthorProfileItemContent3(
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
        // An index outside items throws, so the row count given to the list has to match this
        // list.
        val post = items[index]
        // Opening the menu only stores the post in menuPostDelegate for whoever reads that state.
        // Sharing shows its snackbar in a coroutine on scope because showSnackbar suspends.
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
