/*
 * Moshi model for one top post in author analytics; every field has a default, so keys missing
 * from the JSON decode as an empty string or zero.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FeedAuthorAnalyticsTopPostDto(
  @Json(name = "post_hash") val postHash: String = "",
  @Json(name = "body_preview") val bodyPreview: String = "",
  @Json(name = "views_count") val viewsCount: Int = 0,
  @Json(name = "likes_count") val likesCount: Int = 0,
  @Json(name = "comments_count") val commentsCount: Int = 0,
)
