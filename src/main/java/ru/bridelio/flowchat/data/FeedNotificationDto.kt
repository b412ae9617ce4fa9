/*
 * Holds one feed notification as decoded from JSON by FeedNotificationDtoJsonAdapter; every
 * property has a default, so absent keys yield zero, false, empty strings or a null createdAt.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FeedNotificationDto(
    val id: Int = 0,
    val type: String = "",
    @Json(name = "actor_name") val actorName: String = "",
    @Json(name = "actor_is_moderator") val actorIsModerator: Boolean = false,
    @Json(name = "actor_is_premium") val actorIsPremium: Boolean = false,
    @Json(name = "post_hash") val postHash: String = "",
    val preview: String = "",
    val read: Boolean = false,
    @Json(name = "created_at") val createdAt: String? = null,
)
