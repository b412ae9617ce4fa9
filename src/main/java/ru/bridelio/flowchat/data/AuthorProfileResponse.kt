/*
 * Decodes an author profile reply in which every field may be absent; missing lists and strings
 * stay null and pinned_available defaults to false.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AuthorProfileResponse(
    val profile: FeedProfileDto? = null,
    val posts: List<FeedPostDto>? = null,
    @Json(name = "pinned_posts") val pinnedPosts: List<FeedPostDto>? = null,
    @Json(name = "pinned_available") val pinnedAvailable: Boolean = false,
    @Json(name = "viewer_hash") val viewerHash: String? = null,
    val error: String? = null
)
