/*
 * Holds a like-toggle result read from JSON: a liked flag, likes_count and optional ok and error
 * values, each with a default when absent.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FeedLikeToggleResponse(
    val ok: Boolean? = null,
    val liked: Boolean = false,
    @Json(name = "likes_count") val likesCount: Int = 0,
    val error: String? = null
)
