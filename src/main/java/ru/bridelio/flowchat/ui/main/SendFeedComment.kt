package ru.bridelio.flowchat.ui.main

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.bridelio.flowchat.data.FeedCommentUi

/** Posts a comment, appends it to [comments] and clears the composer on success. */
internal suspend inline fun sendFeedComment(
    sending: MutableState<Boolean>,
    sendError: MutableState<String?>,
    crossinline postComment: suspend (Context, String, String, String?, Uri?) -> Pair<FeedCommentUi, Int>,
    context: Context,
    postHash: String,
    body: String,
    photoUri: Uri?,
    replyTarget: MutableState<FeedCommentUi?>,
    noinline onCommentsCountChanged: (Int) -> Unit,
    comments: MutableState<List<FeedCommentUi>>,
    draft: MutableState<String>,
    selectedPhotoUri: MutableState<Uri?>,
) {
    sending.value = true
    sendError.value = null
    runCatching {
        // The reply target is read at the moment of the call. Its hash is null when no comment is
        // being replied to.
        postComment(context, postHash, body, replyTarget.value?.commentHash, photoUri)
    }.onSuccess { (commentUi, count) ->
        comments.value = comments.value + commentUi
        draft.value = ""
        selectedPhotoUri.value = null
        replyTarget.value = null
        sendError.value = null
        onCommentsCountChanged(count)
    }.onFailure { e ->
        sendError.value = e.message
    }
    // Draft, photo and reply target are reset only on success, so after a failure they stay for
    // another attempt.
    sending.value = false
}

/**
 * The send button's action: sends the trimmed draft with the selected photo in [scope]. Nothing is
 * sent (null) while a send is running or when there is neither text nor a photo.
 */
internal fun sendCommentAction(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    sendError: MutableState<String?>,
    comments: MutableState<List<FeedCommentUi>>,
    draft: MutableState<String>,
    postComment: suspend (Context, String, String, String?, Uri?) -> Pair<FeedCommentUi, Int>,
    context: Context,
    postHash: String,
    replyTarget: MutableState<FeedCommentUi?>,
    onCommentsCountChanged: (Int) -> Unit,
    selectedPhotoUri: MutableState<Uri?>,
): Job? {
    val body = draft.value.trim()
    val photoUri = selectedPhotoUri.value
    if (body.isEmpty() && photoUri == null || sending.value) return null
    return scope.launch {
        sendFeedComment(
            sending, sendError, postComment, context, postHash, body, photoUri, replyTarget,
            onCommentsCountChanged, comments, draft, selectedPhotoUri,
        )
    }
}
