/*
 * One user entry from JSON, mapping snake_case keys to properties; strings default to empty, while
 * avatar colour and follow state default to null.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FollowUserDto(
    @Json(name = "user_hash") val userHash: String = "",
    val username: String = "",
    @Json(name = "display_name") val displayName: String = "",
    @Json(name = "avatar_color") val avatarColor: String? = null,
    @Json(name = "avatar_url") val avatarUrl: String = "",
    @Json(name = "is_following") val isFollowing: Boolean? = null
)
