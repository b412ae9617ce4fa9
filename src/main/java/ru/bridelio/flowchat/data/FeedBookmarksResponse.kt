/*
 * Holds the decoded reply of a bookmarks request: success flag, posts, bookmark collections,
 * whether collections are available, and error text.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FeedBookmarksResponse(
    val ok: Boolean? = null,
    val posts: List<FeedPostDto>? = null,
    val collections: List<FeedBookmarkCollectionDto>? = null,
    @Json(name = "collections_available") val collectionsAvailable: Boolean = false,
    val error: String? = null,
)
