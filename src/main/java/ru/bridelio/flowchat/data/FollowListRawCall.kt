/*
 * Fetches a follow list of the given kind, for a specific author hash or with null when none is
 * given.
 */
package ru.bridelio.flowchat.data

internal class FollowListRawCall(
    private val repository: FeedRepository,
    private val kind: String,
    private val authorHash: String?,
) {
    suspend operator fun invoke() = repository.feedApi.myFollows(
        kind,
        authorHash,
    )
}
