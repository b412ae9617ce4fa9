/*
 * Holds ready-to-display profile fields. The posts, followers and following counts are
 * preformatted strings, while postCount stays numeric.
 */
package ru.bridelio.flowchat.data

data class ProfileUiData(
    val displayName: String,
    val handle: String,
    val username: String,
    val firstName: String,
    val lastName: String,
    val avatarLetter: String,
    val avatarUrl: String,
    val bio: String?,
    val posts: String,
    val followers: String,
    val following: String,
    val isModerator: Boolean,
    val postCount: Int
)
