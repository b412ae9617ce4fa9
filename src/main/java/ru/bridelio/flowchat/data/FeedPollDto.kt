/*
 * Poll data mapped from JSON with snake_case keys. Every field has a default, so missing keys give
 * an empty question, no options, zero votes, no selections and both flags false.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FeedPollDto(
    val question: String = "",
    val options: List<FeedPollOptionDto>? = null,
    @Json(name = "total_votes") val totalVotes: Int = 0,
    @Json(name = "my_option_id") val myOptionId: Int? = null,
    @Json(name = "my_option_ids") val myOptionIds: List<Int>? = null,
    @Json(name = "allow_multiple") val allowMultiple: Boolean = false,
    @Json(name = "quiz_mode") val quizMode: Boolean = false,
)
