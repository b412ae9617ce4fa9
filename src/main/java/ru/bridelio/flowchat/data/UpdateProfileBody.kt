/*
 * Request body for a profile update; the names are sent as first_name and last_name, and bio
 * defaults to an empty string.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UpdateProfileBody(
    @Json(name = "first_name")
    val firstName: String,
    @Json(name = "last_name")
    val lastName: String,
    val username: String,
    val bio: String = ""
)
