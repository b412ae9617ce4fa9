/*
 * Holds five optional integer privacy settings mapped to snake_case JSON keys; each defaults to
 * null, so an instance can carry any subset of them.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PrivacyUpdateBody(
    @Json(name = "dm_filter") val dmFilter: Int? = null,
    @Json(name = "profile_bio_visibility") val profileBioVisibility: Int? = null,
    @Json(name = "profile_avatar_visibility") val profileAvatarVisibility: Int? = null,
    @Json(name = "profile_posts_visibility") val profilePostsVisibility: Int? = null,
    @Json(name = "findable_by_phone") val findableByPhone: Int? = null,
)
