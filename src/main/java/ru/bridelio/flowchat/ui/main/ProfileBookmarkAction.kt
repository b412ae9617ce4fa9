/*
 * Binds one post to a no-argument callback that toggles its bookmark in the profile view model,
 * keyed by post hash.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.FeedPostUi

internal class ProfileBookmarkAction(
    private val profileViewModel: ProfileViewModel,
    private val post: FeedPostUi,
) : () -> Unit {
    override fun invoke() {
        profileViewModel.toggleBookmark(post.postHash)
    }
}
