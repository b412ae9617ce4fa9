/*
 * Display-ready channel entry. Unlike the DTO, every field must be supplied, avatarColor is
 * non-null, and it adds avatarLetter.
 */
package ru.bridelio.flowchat.data

data class DiscoverChannelUi(
    val userHash: String,
    val username: String,
    val displayName: String,
    val avatarLetter: String,
    val avatarUrl: String,
    val avatarColor: String,
    val isModerator: Boolean,
    val bio: String,
    val followersCount: Int,
    val postCount: Int,
    val isFollowing: Boolean,
)
