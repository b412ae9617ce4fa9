/*
 * Renders one bookmarked post as a FeedPostCard in a lazy list. Each card callback is a remembered
 * action object, so recomposition reuses it while its keys stay the same. The post comes from
 * items at the given index. The actions that change posts share postsDelegate with the rest of the
 * sheet, and the move action shares movePostDelegate. Whether the card's onRefresh moves the post
 * depends on collectionsAvailableDelegate.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.data.FeedPostUi
import ru.bridelio.flowchat.data.FeedRepository

// Item content for the bookmarked posts list: renders one post card with its remembered actions.
class BookmarksSheetIndexedItem(
    private val items: List<FeedPostUi>,
    private val repository: FeedRepository,
    private val httpClient: OkHttpClient,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val onAuthorClick: (FeedPostUi) -> Unit,
    private val collectionsAvailableDelegate: MutableState<Boolean>,
    private val movePostDelegate: MutableState<FeedPostUi?>,
    private val postsDelegate: MutableState<List<FeedPostUi>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val post = items[index]
        // The like handlers depend only on repository, so they are keyed on it alone and not on
        // the post.
        val onLikeClick = remember(repository) { PostActionRef1(repository) }
        val onCommentLike = remember(repository) { PostActionRef2(repository) }
        // Reading collectionsAvailableDelegate.value subscribes this item to that state, so the
        // card switches between MovePostAction and EmptyCollectionAction when availability
        // changes.
        val noOp: () -> Unit =
            if (collectionsAvailableDelegate.value) {
                remember(post) {
                    MovePostAction(post, movePostDelegate)
                }
            } else {
                remember { EmptyCollectionAction }
            }
        val client = httpClient
        val onSaveVideo = remember(post, coroutineScope, repository) {
            OpenPostAction(
                post = post,
                coroutineScope = coroutineScope,
                postsDelegate = postsDelegate,
                repository = repository,
            )
        }
        val onAddComment = remember(coroutineScope, repository, post) {
            SharePostAction(
                coroutineScope = coroutineScope,
                repository = repository,
                post = post,
                postsDelegate = postsDelegate,
            )
        }
        val outerOnAuthorClick = remember(context, post) { OpenAuthorAction(context, post) }
        val onRefresh = remember(post) { ChangePostAction(post, postsDelegate) }
        val onOpenImage = remember(coroutineScope, repository, post) {
            DeletePostAction(coroutineScope, repository, post, postsDelegate)
        }
        val onRetry = remember(coroutineScope, repository, post) {
            ReportPostAction(coroutineScope, repository, post, postsDelegate)
        }
        // Callbacks are matched to parameters by position in this call, not by their local names.
        // onSaveVideo goes to onOpenPost, noOp to onRefresh, onRefresh to onSaveVideo, onOpenImage
        // to onAddComment, onRetry to onDeleteComment and outerOnAuthorClick to onOpenImage.
        FeedPostCard(
            post = post,
            httpClient = client,
            onOpenPost = onSaveVideo,
            onSharePost = onAddComment,
            onAuthorClick = onAuthorClick,
            onRefresh = noOp,
            onSaveVideo = onRefresh,
            onLikeClick = onLikeClick,
            onCommentLike = onCommentLike,
            onAddComment = onOpenImage,
            onDeleteComment = onRetry,
            onOpenImage = outerOnAuthorClick,
        )
    }
}
