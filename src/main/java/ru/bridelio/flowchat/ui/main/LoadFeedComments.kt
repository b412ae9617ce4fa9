package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.bridelio.flowchat.data.FeedCommentUi

/** Loads the comments of a post into [comments], reporting a failure through [error]. */
internal suspend inline fun loadFeedComments(
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    crossinline loadComments: suspend (String) -> List<FeedCommentUi>,
    postHash: String,
    comments: MutableState<List<FeedCommentUi>>,
) {
    // The error is cleared before the call, so an earlier failure's message is not shown while
    // this load runs.
    loading.value = true
    error.value = null
    runCatching { loadComments(postHash) }
        .onSuccess { comments.value = it }
        .onFailure { e -> error.value = e.message }
    // This runs after both success and failure, because runCatching stops the exception from
    // skipping it.
    loading.value = false
}

/** The reload action of the comments list: loads the post's comments again in [scope]. */
internal fun reloadCommentsAction(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    loadComments: suspend (String) -> List<FeedCommentUi>,
    postHash: String,
    comments: MutableState<List<FeedCommentUi>>,
): Job = scope.launch { loadFeedComments(loading, error, loadComments, postHash, comments) }
