/*
 * Fetches the posts for the given hashtag string.
 */
package ru.bridelio.flowchat.data

internal class HashtagPostsRawCall(
    private val repository: FeedRepository,
    private val tag: String,
) {
    suspend operator fun invoke() = repository.feedApi.hashtagPosts(
        tag,
    )
}
