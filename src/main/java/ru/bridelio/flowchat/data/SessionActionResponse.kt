/*
 * Reply to a session action, with every field nullable and defaulting to null when absent.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SessionActionResponse(
    val ok: Boolean? = null,
    val error: String? = null,
    @Json(name = "was_current") val wasCurrent: Boolean? = null,
    val revoked: Int? = null
)
