/*
 * Describes one feed comment as it arrives in JSON: author identity and moderator flag, body,
 * timestamp, ownership flag, avatar and photo data, and an optional reply target with its nested
 * reply object.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every property has a default, so an absent key yields that default instead of a parse failure.
 */
@JsonClass(generateAdapter = true)
data class FeedCommentDto(
    @Json(name = "comment_hash") val commentHash: String = "",
    @Json(name = "author_hash") val authorHash: String = "",
    @Json(name = "author_name") val authorName: String = "",
    @Json(name = "author_is_moderator") val authorIsModerator: Boolean = false,
    val body: String = "",
    @Json(name = "created_at") val createdAt: String? = null,
    @Json(name = "is_mine") val isMine: Boolean = false,
    @Json(name = "avatar_url") val avatarUrl: String = "",
    @Json(name = "avatar_color") val avatarColor: String? = null,
    @Json(name = "photo") val photo: String? = null,
    @Json(name = "photo_url") val photoUrl: String? = null,
    @Json(name = "reply_to_comment_hash") val replyToCommentHash: String? = null,
    @Json(name = "reply_to") val replyTo: FeedCommentReplyDto? = null,
)
