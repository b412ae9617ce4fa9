/*
 * Fetches the comments of the post identified by the given hash.
 */
package ru.bridelio.flowchat.data

internal class CommentsRawCall(
    private val repository: FeedRepository,
    private val postHash: String,
) {
    suspend operator fun invoke() = repository.feedApi.comments(
        postHash,
    )
}
