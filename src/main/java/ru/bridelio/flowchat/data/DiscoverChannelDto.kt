/*
 * Holds one channel entry parsed from JSON, with snake_case keys mapped by @Json. Every property
 * has a default, so a missing key yields an empty string, zero, false, or null for avatarColor.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DiscoverChannelDto(
    @Json(name = "user_hash") val userHash: String = "",
    val username: String = "",
    @Json(name = "display_name") val displayName: String = "",
    @Json(name = "avatar_color") val avatarColor: String? = null,
    @Json(name = "avatar_url") val avatarUrl: String = "",
    @Json(name = "is_moderator") val isModerator: Boolean = false,
    val bio: String = "",
    @Json(name = "followers_count") val followersCount: Int = 0,
    @Json(name = "post_count") val postCount: Int = 0,
    @Json(name = "is_following") val isFollowing: Boolean = false,
)
