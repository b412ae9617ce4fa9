package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * An absent following decodes as false and an absent followers_count as 0, while an absent ok
 * stays null.
 */
@JsonClass(generateAdapter = true)
data class FeedFollowToggleResponse(
    val ok: Boolean? = null,
    val following: Boolean = false,
    @Json(name = "followers_count") val followersCount: Int = 0,
    val error: String? = null,
)
