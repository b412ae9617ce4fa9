/*
 * Bundles an analytics point series, four totals and the top posts; no field has a default.
 */
package ru.bridelio.flowchat.data

data class FeedAuthorAnalyticsUi(
  val series: List<FeedAnalyticsPointUi>,
  val totalPosts: Int,
  val totalViews: Int,
  val totalLikes: Int,
  val followersCount: Int,
  val topPosts: List<FeedAuthorAnalyticsTopPostUi>,
)
