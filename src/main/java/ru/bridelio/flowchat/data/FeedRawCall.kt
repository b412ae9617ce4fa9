/*
 * Requests one page of the feed with the given limit, offset and sort mode.
 */
package ru.bridelio.flowchat.data

internal class FeedRawCall(
    private val repository: FeedRepository,
    private val limit: Int,
    private val offset: Int,
    private val sort: FeedSortMode,
) {
    /**
     * The sort mode is sent as its apiValue property.
     */
    suspend operator fun invoke() = repository.feedApi.feedList(
        limit,
        offset,
        sort.apiValue,
    )
}
