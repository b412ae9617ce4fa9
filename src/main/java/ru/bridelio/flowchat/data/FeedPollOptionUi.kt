/*
 * Poll option for display, carrying a vote percent alongside the parsed fields.
 */
package ru.bridelio.flowchat.data

data class FeedPollOptionUi(
    val id: Int,
    val text: String,
    val votes: Int,
    val percent: Int,
    val isCorrect: Boolean? = null,
)
