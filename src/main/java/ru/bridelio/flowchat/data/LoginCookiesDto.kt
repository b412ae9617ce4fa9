/*
 * Holds three non-null strings, each bound by its annotation to a snake_case JSON key for Moshi.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LoginCookiesDto(
    @Json(name = "secure_session") val secureSession: String,
    @Json(name = "auth_token") val authToken: String,
    @Json(name = "fc_session") val fcSession: String,
)
