/*
 * One date string with view and reach counts, each with a default.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FeedAnalyticsPointDto(
    val date: String = "",
    val views: Int = 0,
    val reach: Int = 0,
)
