/*
 * Request body naming a session action, with an optional numeric id.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SessionActionBody(
    val action: String,
    val id: Int? = null
)
