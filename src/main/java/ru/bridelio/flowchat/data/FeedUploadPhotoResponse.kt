/*
 * Moshi model of the photo upload reply. All three fields are optional and default to null.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FeedUploadPhotoResponse(
    val ok: Boolean? = null,
    val url: String? = null,
    val error: String? = null,
)
