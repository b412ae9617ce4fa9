/*
 * Holds the reply to a profile update as fields mapped from JSON, each nullable with a null
 * default so that missing keys still parse; snake_case keys map to camelCase properties.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UpdateProfileResponse(
    val ok: Boolean? = null,
    val error: String? = null,
    @Json(name = "first_name") val firstName: String? = null,
    @Json(name = "last_name") val lastName: String? = null,
    val username: String? = null,
    val bio: String? = null,
    @Json(name = "display_name") val displayName: String? = null
)
