/*
 * Adapts repository.postComment to a five-argument suspend function value; the pair of new comment
 * and Int comes straight from the repository with no extra handling.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import android.net.Uri
import kotlin.Pair
import ru.bridelio.flowchat.data.FeedCommentUi
import ru.bridelio.flowchat.data.FeedRepository

internal class PostCommentFunction(
    private val repository: FeedRepository
) : suspend (Context, String, String, String, Uri) -> Pair<FeedCommentUi, Int> {
    override suspend fun invoke(
        context: Context,
        postHash: String,
        text: String,
        parentId: String,
        uri: Uri
    ): Pair<FeedCommentUi, Int> = repository.postComment(context, postHash, text, parentId, uri)
}
