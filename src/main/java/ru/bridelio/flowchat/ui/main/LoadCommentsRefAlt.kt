/*
 * Same as LoadCommentsRef: a suspending call that hands the post hash directly to the repository's
 * loadComments.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.FeedCommentUi
import ru.bridelio.flowchat.data.FeedRepository

internal class LoadCommentsRefAlt(private val repository: FeedRepository) {
    suspend operator fun invoke(postHash: String): List<FeedCommentUi> =
        repository.loadComments(postHash)
}
