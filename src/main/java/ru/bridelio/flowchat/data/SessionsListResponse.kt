/*
 * Moshi model for the sessions list reply, in which every field is optional and defaults to null.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SessionsListResponse(
    val ok: Boolean? = null,
    val error: String? = null,
    val sessions: List<UserSessionDto>? = null
)
