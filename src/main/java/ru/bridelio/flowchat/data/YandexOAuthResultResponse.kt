package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Результат Yandex OAuth — переиспользуем DTO [AuthUserDto]/[LoginCookiesDto]. */
@JsonClass(generateAdapter = true)
data class YandexOAuthResultResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val next: String? = null,
    val user: AuthUserDto? = null,
    val cookies: LoginCookiesDto? = null,
    @Json(name = "yandex_linked") val yandexLinked: Boolean? = null,
    @Json(name = "account_blocked_url") val accountBlockedUrl: String? = null,
)
