package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonClass

/**
 * ok defaults to false, so a reply without it counts as refused; error carries codes such as
 * password_required.
 */
@JsonClass(generateAdapter = true)
data class QrLoginConfirmResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val message: String? = null,
)
