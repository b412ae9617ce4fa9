/*
 * Renders one row of a lazy feed list: the row index picks a post from items, and FeedPostCard
 * gets that post plus callbacks bound to it. Likes, reposts, reactions, music saves and poll votes
 * go to profileViewModel by the post hash. Comments load and send through repository, and
 * feedViewModel is told when one is added. The menu callback writes the post into the shared
 * menuPost state, and sharing copies the hash and confirms it with a snackbar.
 */
package ru.bridelio.flowchat.ui.main

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import ru.bridelio.flowchat.data.FeedPostUi
import ru.bridelio.flowchat.data.FeedRepository

private class ItemsIndexedContent(
    private val items: List<FeedPostUi>,
    private val httpClient: OkHttpClient,
    private val profileViewModel: ProfileViewModel,
    private val context: android.content.Context,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val repository: FeedRepository,
    private val onAuthorClick: (String) -> Unit,
    private val onMentionClick: (String) -> Unit,
    private val feedViewModel: FeedViewModel,
    private val snackbarHostState: SnackbarHostState,
    private val menuPost: MutableState<FeedPostUi?>,
) : kotlin.jvm.functions.Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        p1: LazyItemScope,
        p2: Int,
        p3: Composer,
        p4: Int,
    ) {
        // p2 must be a valid index into items, or the lookup throws IndexOutOfBoundsException;
        // every callback below captures this post.
        val post = items[p2]
        FeedPostCard(
            post = post,
            httpClient = httpClient,
            onLikeClick = { profileViewModel.toggleLike(post.postHash) },
            onRepostClick = { profileViewModel.repost(post.postHash) },
            onShareClick = {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("post", post.postHash))
                scope.launch {
                    // showSnackbar suspends, so it runs in a coroutine on scope; the clip is
                    // already set before the message appears.
                    snackbarHostState.showSnackbar("Скопировано")
                }
            },
            // Opens the post's action menu
            onMenuClick = { menuPost.value = post },
            onReactionClick = { profileViewModel.sendReaction(post, it) },
            onLoadComments = repository::loadComments,
            onSendComment = repository::postComment,
            onSaveMusic = { profileViewModel.toggleMusicSave(post.postHash) },
            onVotePoll = { optionId -> profileViewModel.votePoll(post.postHash, optionId) },
            onAuthorClick = onAuthorClick,
            onMentionClick = onMentionClick,
            onCommentAdded = { comment, count -> feedViewModel.onCommentAdded(post.postHash, comment, count) },
        )
    }
}
