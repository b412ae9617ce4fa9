/*
 * Bundles the state of one comment send so it can be called as a plain no-argument function.
 * Calling it forwards every field to sendCommentAction. That function trims the draft and returns
 * null while a send is running or when there is neither text nor a photo. Otherwise it launches
 * the send in scope.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.bridelio.flowchat.data.FeedCommentUi

/** Callback holding the state needed to send a comment. */
class SendCommentAction(
    val scope: CoroutineScope,
    val sending: MutableState<Boolean>,
    val sendError: MutableState<String?>,
    val comments: MutableState<List<FeedCommentUi>>,
    val draft: MutableState<String>,
    val postComment: suspend (Context, String, String, String?, Uri?) -> Pair<FeedCommentUi, Int>,
    val context: Context,
    val postHash: String,
    val replyTarget: MutableState<FeedCommentUi?>,
    val onCommentsCountChanged: (Int) -> Unit,
    val selectedPhotoUri: MutableState<Uri?>,
) : () -> Any? {
    /**
     * The result is the launched Job, or null when nothing was sent; Any? lets it match () ->
     * Any?.
     */
    override fun invoke(): Any? = sendCommentAction(scope, sending, sendError, comments, draft, postComment, context, postHash, replyTarget, onCommentsCountChanged, selectedPhotoUri)
}
