/*
 * Parsed by Moshi; a missing key leaves its field at its null default.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AvatarActionResponse(
    val ok: Boolean? = null,
    val error: String? = null,
)
