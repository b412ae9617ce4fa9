/*
 * Carries the reply to a poll vote: a success flag, the updated poll, or error text.
 */
package ru.bridelio.flowchat.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FeedPollVoteResponse(
    val ok: Boolean? = null,
    val poll: FeedPollDto? = null,
    val error: String? = null
)
