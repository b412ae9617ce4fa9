/*
 * Plain data holder for the response to a post-creation request.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FeedCreatePostResponse(
    val ok: Boolean? = null,
    val post: FeedPostDto? = null,
    val error: String? = null,
)
