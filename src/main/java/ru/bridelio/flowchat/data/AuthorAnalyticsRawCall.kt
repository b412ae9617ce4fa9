/*
 * Fetches author analytics through the repository's feed API each time it is invoked.
 */
package ru.bridelio.flowchat.data

internal class AuthorAnalyticsRawCall(
    private val repository: FeedRepository,
) {
    suspend operator fun invoke() = repository.feedApi.authorAnalytics()
}
