/*
 * Carries one user record decoded by Moshi, mapping three snake_case JSON keys onto properties;
 * every field is non-null with no default.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AuthUserDto(
    @Json(name = "user_id") val userId: Int,
    @Json(name = "user_hash") val userHash: String,
    @Json(name = "user_name") val userName: String,
    val username: String,
    val email: String
)
