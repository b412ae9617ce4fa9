/*
 * Holds the account security and profile settings read from JSON by Moshi, mapping snake_case keys
 * onto Kotlin properties; the generated adapter falls back to these defaults for any key the JSON
 * omits.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * showLastSeen defaults to true and premiumBadgeStyle to "check", so for them an absent key
 * differs from an explicit false or value.
 */
@JsonClass(generateAdapter = true)
data class SecuritySettingsResponse(
    val ok: Boolean? = null,
    val error: String? = null,
    val message: String? = null,
    @Json(name = "is_2fa_enabled") val is2faEnabled: Boolean = false,
    @Json(name = "notify_login") val notifyLogin: Boolean = false,
    @Json(name = "show_last_seen") val showLastSeen: Boolean = true,
    @Json(name = "account_email_masked") val accountEmailMasked: String? = null,
    @Json(name = "account_email_placeholder") val accountEmailPlaceholder: Boolean = false,
    @Json(name = "phone_verified") val phoneVerified: Boolean = false,
    @Json(name = "twofa_codes_via") val twofaCodesVia: String? = null,
    @Json(name = "yandex_linked") val yandexLinked: Boolean = false,
    @Json(name = "yandex_oauth_enabled") val yandexOauthEnabled: Boolean = false,
    @Json(name = "is_premium") val isPremium: Boolean = false,
    @Json(name = "premium_badge_style") val premiumBadgeStyle: String = "check",
    @Json(name = "premium_badge_emoji") val premiumBadgeEmoji: String = "",
)
