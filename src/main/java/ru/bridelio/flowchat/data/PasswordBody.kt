/*
 * A request body holding one password string, serialized by Moshi.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PasswordBody(val password: String)
