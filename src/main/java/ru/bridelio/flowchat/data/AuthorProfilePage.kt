/*
 * Bundles one author's profile with their posts; pinned posts default to an empty list and to not
 * available.
 */
package ru.bridelio.flowchat.data

data class AuthorProfilePage(
    val profile: AuthorProfileUiData,
    val posts: List<FeedPostUi>,
    val pinnedPosts: List<FeedPostUi> = emptyList(),
    val pinnedAvailable: Boolean = false
)
