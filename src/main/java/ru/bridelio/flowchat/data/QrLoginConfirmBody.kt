/*
 * Moshi request body for confirming a QR login; password is optional and defaults to null.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class QrLoginConfirmBody(
    val token: String,
    @Json(name = "user_id") val userId: Int,
    @Json(name = "user_hash") val userHash: String,
    val password: String? = null
)
