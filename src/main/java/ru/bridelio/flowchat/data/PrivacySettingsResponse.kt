/*
 * Models a privacy settings payload: an optional success flag and error text, plus five integer
 * settings mapped to snake_case JSON keys, each defaulting to 0 when absent.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PrivacySettingsResponse(
    val ok: Boolean? = null,
    val error: String? = null,

    @Json(name = "dm_filter") val dmFilter: Int = 0,
    @Json(name = "profile_bio_visibility") val profileBioVisibility: Int = 0,
    @Json(name = "profile_avatar_visibility") val profileAvatarVisibility: Int = 0,
    @Json(name = "profile_posts_visibility") val profilePostsVisibility: Int = 0,
    @Json(name = "findable_by_phone") val findableByPhone: Int = 0,
)
