package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.bridelio.flowchat.data.FeedCommentUi

/** Callback holding the state needed to load the comments of a post. */
class ReloadCommentsAction(
    val scope: CoroutineScope,
    val loading: MutableState<Boolean>,
    val error: MutableState<String?>,
    val loadComments: suspend (String) -> List<FeedCommentUi>,
    val postHash: String,
    val comments: MutableState<List<FeedCommentUi>>,
) : () -> Any? {
    /**
     * postHash is fixed at construction, so each call to this instance reloads the same post with
     * the captured state.
     */
    override fun invoke(): Any? = reloadCommentsAction(scope, loading, error, loadComments, postHash, comments)
}
