package ru.bridelio.flowchat.ui.main

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import ru.bridelio.flowchat.data.ApiException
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
        sendError.value = (e as? ApiException)?.message ?: e.message
    }
    // Draft, photo and reply target are reset only on success, so after a failure they stay for
    // another attempt.
    sending.value = false
}
