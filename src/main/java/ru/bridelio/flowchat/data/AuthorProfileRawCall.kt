/*
 * Requests an author's profile by hash, always passing the fixed value 40 as the second argument.
 */
package ru.bridelio.flowchat.data

internal class AuthorProfileRawCall(
    private val repository: FeedRepository,
    private val authorHash: String,
) {
    suspend operator fun invoke() = repository.feedApi.authorProfile(
        authorHash,
        40,
    )
}
