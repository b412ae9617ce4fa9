/*
 * Holds a feed user's profile as parsed from JSON by Moshi, with each snake_case key mapped onto a
 * camelCase property.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi generates this adapter at compile time instead of using reflection, and every property has
 * a default, so a missing key becomes an empty string, zero or false, or null for avatarColor.
 */
@JsonClass(generateAdapter = true)
data class FeedProfileDto(
    @Json(name = "user_hash") val userHash: String = "",
    val username: String = "",
    @Json(name = "display_name") val displayName: String = "",
    val bio: String = "",
    @Json(name = "avatar_color") val avatarColor: String? = null,
    @Json(name = "avatar_url") val avatarUrl: String = "",
    @Json(name = "posts_count") val postsCount: Int = 0,
    @Json(name = "followers_count") val followersCount: Int = 0,
    @Json(name = "following_count") val followingCount: Int = 0,
    @Json(name = "is_moderator") val isModerator: Boolean = false,
    @Json(name = "is_self") val isSelf: Boolean = false,
    @Json(name = "is_following") val isFollowing: Boolean = false,
    @Json(name = "follows_available") val followsAvailable: Boolean = false,
    @Json(name = "dm_filter") val dmFilter: Int = 0,
)
