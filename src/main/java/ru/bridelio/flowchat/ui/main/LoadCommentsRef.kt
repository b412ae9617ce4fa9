/*
 * Suspending wrapper that loads the comments of the post with the given hash straight from the
 * repository.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.FeedCommentUi
import ru.bridelio.flowchat.data.FeedRepository

internal class LoadCommentsRef(private val repository: FeedRepository) {
    suspend operator fun invoke(postHash: String): List<FeedCommentUi> =
        repository.loadComments(postHash)
}
