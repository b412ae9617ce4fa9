/*
 * Reply author and text, both required, for display.
 */
package ru.bridelio.flowchat.data

data class FeedCommentReplyUi(
    val authorName: String,
    val body: String,
)
