/*
 * JSON reply to a music save, read via Moshi; an absent music_saved becomes false.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FeedMusicSaveResponse(
    val ok: Boolean? = null,
    @Json(name = "music_saved") val musicSaved: Boolean = false,
    val error: String? = null,
)
