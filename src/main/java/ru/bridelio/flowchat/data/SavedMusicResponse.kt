/*
 * Moshi reply listing saved tracks; an absent ok, tracks or error decodes as null.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SavedMusicResponse(
    val ok: Boolean? = null,
    val tracks: List<SavedMusicTrackDto>? = null,
    val error: String? = null,
)
