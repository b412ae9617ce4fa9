/*
 * Notifications response body: optional notification list, unread count read from unread_count
 * (default zero), and optional error text.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FeedNotificationsResponse(
    val notifications: List<FeedNotificationDto>? = null,
    @Json(name = "unread_count") val unreadCount: Int = 0,
    val error: String? = null,
)
