/*
 * Holds one parsed poll option. Every property has a default, so any JSON key may be absent.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FeedPollOptionDto(
    val id: Int = 0,
    val text: String = "",
    val votes: Int = 0,
    @Json(name = "is_correct") val isCorrect: Boolean? = null,
)
