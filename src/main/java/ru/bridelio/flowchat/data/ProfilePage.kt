/*
 * Pairs one profile's display data with its list of feed posts.
 */
package ru.bridelio.flowchat.data

data class ProfilePage(
    val profile: ProfileUiData,
    val posts: List<FeedPostUi>
)
