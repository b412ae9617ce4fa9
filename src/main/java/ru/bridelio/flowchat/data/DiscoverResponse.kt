/*
 * Wire shape of the discover reply, where every field has a default so missing keys still parse,
 * and an absent follows_available becomes false.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DiscoverResponse(
    val ok: Boolean? = null,
    val channels: List<DiscoverChannelDto>? = null,
    @Json(name = "follows_available") val followsAvailable: Boolean = false,
    val error: String? = null,
)
