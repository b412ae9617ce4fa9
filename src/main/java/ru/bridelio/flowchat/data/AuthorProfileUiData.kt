/*
 * Holds one author's profile for the UI: identity and avatar fields, an optional bio, count texts
 * beside an integer post count, and several boolean flags.
 */
package ru.bridelio.flowchat.data

data class AuthorProfileUiData(
    val userHash: String,
    val displayName: String,
    val handle: String,
    val username: String,
    val avatarLetter: String,
    val avatarUrl: String,
    val avatarColor: String,
    val bio: String?,
    val posts: String,
    val followers: String,
    val following: String,
    val isModerator: Boolean,
    val postCount: Int,
    val isSelf: Boolean,
    val isFollowing: Boolean,
    val followsAvailable: Boolean,
    val canMessageDirect: Boolean,
)
