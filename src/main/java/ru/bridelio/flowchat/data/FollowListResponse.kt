/*
 * Follow-list reply; its flag, error and users are all nullable and default to null.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FollowListResponse(
    val ok: Boolean? = null,
    val error: String? = null,
    val users: List<FollowUserDto>? = null
)
