/*
 * Holds a server reply with an ok flag that defaults to false. Every other field is nullable with
 * a null default, and the snake_case JSON keys are mapped to camelCase properties.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GateResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val next: String? = null,
    @Json(name = "requires_password") val requiresPassword: Boolean? = null,
    @Json(name = "masked_email") val maskedEmail: String? = null,
    val user: AuthUserDto? = null,
    val cookies: LoginCookiesDto? = null,
    @Json(name = "account_blocked_url") val accountBlockedUrl: String? = null
)
