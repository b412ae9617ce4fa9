/*
 * Fetches the discover channel list from the repository's feed API on invoke.
 */
package ru.bridelio.flowchat.data

internal class DiscoverChannelsRawCall(
    private val repository: FeedRepository,
) {
    suspend operator fun invoke() = repository.feedApi.discover()
}
