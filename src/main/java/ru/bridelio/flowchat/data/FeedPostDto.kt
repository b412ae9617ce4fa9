/*
 * Describes one post from a feed response as Moshi decodes it from JSON, including the author,
 * body, photos, counters, flags for the current viewer, and optional music and poll blocks.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FeedPostDto(
    @Json(name = "post_hash") val postHash: String = "",
    @Json(name = "author_hash") val authorHash: String = "",
    @Json(name = "author_name") val authorName: String = "",
    @Json(name = "author_is_moderator") val authorIsModerator: Boolean = false,
    val body: String? = null,
    @Json(name = "body_is_dve") val bodyIsDve: Boolean = false,
    @Json(name = "created_at") val createdAt: String? = null,
    @Json(name = "avatar_color") val avatarColor: String? = null,
    @Json(name = "avatar_url") val avatarUrl: String = "",
    val photos: List<String>? = null,
    @Json(name = "likes_count") val likesCount: Int = 0,
    @Json(name = "comments_count") val commentsCount: Int = 0,
    @Json(name = "views_count") val viewsCount: Int = 0,
    @Json(name = "is_mine") val isMine: Boolean = false,
    val liked: Boolean = false,
    @Json(name = "can_edit") val canEdit: Boolean = false,
    val edited: Boolean = false,
    val music: FeedMusicDto? = null,
    @Json(name = "music_saved") val musicSaved: Boolean = false,
    val bookmarked: Boolean = false,
    val poll: FeedPollDto? = null,
    @Json(name = "is_pinned") val isPinned: Boolean = false,
    @Json(name = "collection_id") val collectionId: Int? = null,
)
