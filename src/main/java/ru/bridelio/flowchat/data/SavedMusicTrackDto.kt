/*
 * Moshi model for one saved track: an absent post_hash or author_name becomes an empty string, and
 * other absent fields become null.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SavedMusicTrackDto(
    @Json(name = "post_hash") val postHash: String = "",
    @Json(name = "author_name") val authorName: String = "",
    val music: FeedMusicDto? = null,
    @Json(name = "viewer_music_saved") val viewerMusicSaved: Boolean? = null,
)
