/*
 * Non-null display fields of one user row, including a resolved follow flag.
 */
package ru.bridelio.flowchat.data

data class FollowUserUi(
    val userHash: String,
    val displayName: String,
    val handle: String,
    val avatarUrl: String,
    val avatarColor: String,
    val avatarLetter: String,
    val isFollowing: Boolean,
)
