/*
 * Holds one feed response: an optional post list, a viewer hash and an error text, each defaulting
 * to null.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FeedListResponse(
    val posts: List<FeedPostDto>? = null,
    @Json(name = "viewer_hash") val viewerHash: String? = null,
    val error: String? = null,
)
