/*
 * Holds the author-analytics reply decoded by Moshi. Absent counters fall back to 0 and absent
 * lists or error fall back to null, so a reply carrying only an error still decodes.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FeedAuthorAnalyticsResponse(
    val ok: Boolean? = null,
    val series: List<FeedAnalyticsPointDto>? = null,
    @Json(name = "total_posts") val totalPosts: Int = 0,
    @Json(name = "total_views") val totalViews: Int = 0,
    @Json(name = "total_likes") val totalLikes: Int = 0,
    @Json(name = "followers_count") val followersCount: Int = 0,
    @Json(name = "top_posts") val topPosts: List<FeedAuthorAnalyticsTopPostDto>? = null,
    val error: String? = null
)
