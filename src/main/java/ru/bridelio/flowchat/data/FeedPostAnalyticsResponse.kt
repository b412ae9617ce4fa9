/*
 * Holds the analytics reply for a post: a success flag, the post hash (JSON key post_hash), a data
 * series and error text.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FeedPostAnalyticsResponse(
    val ok: Boolean? = null,
    @Json(name = "post_hash") val postHash: String? = null,
    val series: List<FeedAnalyticsPointDto>? = null,
    val error: String? = null
)
