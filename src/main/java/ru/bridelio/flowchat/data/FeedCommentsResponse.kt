/*
 * JSON body holding a comment list or an error text, both optional.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FeedCommentsResponse(
    val comments: List<FeedCommentDto>? = null,
    val error: String? = null,
)
