/*
 * Same as PostCommentRef: a suspending call that sends a comment with a Uri to the repository and
 * returns its pair.
 */
package ru.bridelio.flowchat.ui.main

import android.content.Context
import android.net.Uri

import ru.bridelio.flowchat.data.FeedCommentUi
import ru.bridelio.flowchat.data.FeedRepository

internal class PostCommentRefAlt(private val repository: FeedRepository) {
    /**
     * The repository receives text before parentHash, the reverse of this method's own parameter
     * order.
     */
    suspend operator fun invoke(
        context: Context,
        postHash: String,
        parentHash: String,
        text: String,
        uri: Uri
    ): Pair<FeedCommentUi, Int?> =
        repository.postComment(context, postHash, text, parentHash, uri)
}
