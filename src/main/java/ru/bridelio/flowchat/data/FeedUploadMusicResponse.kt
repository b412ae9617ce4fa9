/*
 * Moshi model of the music upload reply. Every field is nullable and defaults to null, so missing
 * keys never fail parsing.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FeedUploadMusicResponse(
    val ok: Boolean? = null,
    val url: String? = null,
    @Json(name = "detected_title") val detectedTitle: String? = null,
    @Json(name = "cover_url") val coverUrl: String? = null,
    val error: String? = null,
)
