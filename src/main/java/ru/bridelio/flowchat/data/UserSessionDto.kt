package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Сессия пользователя (сырые поля + готовые подписи с сервера). */
@JsonClass(generateAdapter = true)
data class UserSessionDto(
    val id: Int,
    val current: Boolean = false,
    @Json(name = "user_agent") val userAgent: String? = null,
    val ip: String? = null,
    @Json(name = "device_name") val deviceName: String? = null,
    @Json(name = "last_seen_at") val lastSeenAt: String? = null,
    @Json(name = "created_at") val createdAt: String? = null,
    val kind: String? = null,
    val browser: String? = null,
    @Json(name = "display_title") val displayTitle: String? = null,
    @Json(name = "display_subtitle") val displaySubtitle: String? = null,
    val icon: String? = null,
)
