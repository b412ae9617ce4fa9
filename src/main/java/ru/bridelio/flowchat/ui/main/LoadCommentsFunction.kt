/*
 * Exposes repository.loadComments as a suspend function value that maps a post hash to its comment
 * list.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.FeedCommentUi
import ru.bridelio.flowchat.data.FeedRepository

internal class LoadCommentsFunction(
    private val repository: FeedRepository
) : suspend (String) -> List<FeedCommentUi> {
    override suspend fun invoke(postHash: String): List<FeedCommentUi> =
        repository.loadComments(postHash)
}
