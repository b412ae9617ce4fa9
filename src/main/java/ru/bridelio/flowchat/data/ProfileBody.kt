/*
 * Defines the JSON profile payload with snake_case keys; agree_all is sent as true unless a caller
 * overrides it.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ProfileBody(
    @Json(name = "first_name")
    val firstName: String,
    @Json(name = "last_name")
    val lastName: String,
    @Json(name = "agree_all")
    val agreeAll: Boolean = true
)
