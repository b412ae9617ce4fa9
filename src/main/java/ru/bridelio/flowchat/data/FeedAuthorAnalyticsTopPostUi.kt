/*
 * Holds the same five top-post fields as the DTO, without defaults.
 */
package ru.bridelio.flowchat.data

data class FeedAuthorAnalyticsTopPostUi(
  val postHash: String,
  val bodyPreview: String,
  val viewsCount: Int,
  val likesCount: Int,
  val commentsCount: Int,
)
