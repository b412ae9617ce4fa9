/*
 * Holds a poll's display state: the question, its options, the vote total and the viewer's chosen
 * option ids.
 */
package ru.bridelio.flowchat.data

data class FeedPollUi(
    val question: String,
    val options: List<FeedPollOptionUi>,
    val totalVotes: Int,
    val myOptionId: Int?,
    val myOptionIds: List<Int> = emptyList(),
    val allowMultiple: Boolean = false,
    val quizMode: Boolean = false
)
