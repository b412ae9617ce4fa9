/*
 * Pairs a string label with an integer view count.
 */
package ru.bridelio.flowchat.data

data class FeedAnalyticsPointUi(
    val dateLabel: String,
    val views: Int,
)
