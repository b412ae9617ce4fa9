package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Краткая карточка «в ответ на …» — приходит вместе с `FeedCommentDto`, если комментарий сам
 * ответ на другой.
 */
@JsonClass(generateAdapter = true)
data class FeedCommentReplyDto(
    @Json(name = "comment_hash") val commentHash: String? = null,
    @Json(name = "author_name") val authorName: String? = null,
    val body: String? = null,
    @Json(name = "author_is_moderator") val authorIsModerator: Boolean = false,
)
