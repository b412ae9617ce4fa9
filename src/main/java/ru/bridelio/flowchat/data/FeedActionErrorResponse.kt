/*
 * Describes a JSON body with an optional ok flag and error text.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FeedActionErrorResponse(
    val ok: Boolean? = null,
    val error: String? = null,
)
