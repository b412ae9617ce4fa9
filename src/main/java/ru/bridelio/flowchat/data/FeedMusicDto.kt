package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The music of a post. url and title default to "", so a partial object still parses; the mapper
 * drops music whose url is blank.
 */
@JsonClass(generateAdapter = true)
data class FeedMusicDto(
    val url: String = "",
    val title: String = "",
    @Json(name = "cover_url") val coverUrl: String? = null,
)
