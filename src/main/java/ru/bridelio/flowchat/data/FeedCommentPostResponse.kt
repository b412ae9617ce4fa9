package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Ответ на публикацию комментария: флаг `ok`, созданный комментарий,
 * значение `comments_count` от сервера и текст ошибки.
 */
@JsonClass(generateAdapter = true)
data class FeedCommentPostResponse(
    val ok: Boolean? = null,
    val comment: FeedCommentDto? = null,
    @Json(name = "comments_count") val commentsCount: Int = 0,
    val error: String? = null,
)
