/*
 * Display state for one feed comment, with defaults for avatar, photo and reply fields when the
 * caller gives none.
 */
package ru.bridelio.flowchat.data

data class FeedCommentUi(
    val commentHash: String,
    val authorHash: String,
    val authorName: String,
    val body: String,
    val createdAtLabel: String,
    val isMine: Boolean,
    val avatarUrl: String = "",
    val avatarColor: String = "#7c3aed",
    val avatarLetter: String = "?",
    val photoUrl: String = "",
    val isReply: Boolean = false,
    val replyTo: FeedCommentReplyUi? = null,
)
