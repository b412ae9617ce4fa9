/*
 * Request body of optional security and premium badge settings, each nullable and defaulting to
 * null, serialized under snake_case keys such as is_2fa_enabled and current_password.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SecurityUpdateBody(
    @Json(name = "is_2fa_enabled") val is2faEnabled: Boolean? = null,
    @Json(name = "notify_login") val notifyLogin: Boolean? = null,
    @Json(name = "show_last_seen") val showLastSeen: Boolean? = null,
    @Json(name = "current_password") val currentPassword: String? = null,
    @Json(name = "premium_badge_style") val premiumBadgeStyle: String? = null,
    @Json(name = "premium_badge_emoji") val premiumBadgeEmoji: String? = null
)
