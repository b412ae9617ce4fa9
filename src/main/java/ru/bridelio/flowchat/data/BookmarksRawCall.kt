/*
 * Fetches bookmarks, optionally scoped to a collection: a null id is passed on as null, while an
 * id such as 7 is sent as the string "7".
 */
package ru.bridelio.flowchat.data

internal class BookmarksRawCall(
    private val repository: FeedRepository,
    private val collectionId: Int?,
) {
    suspend operator fun invoke() = repository.feedApi.bookmarks(
        collectionId = collectionId?.toString(),
    )
}
