/*
 * Binds one post to a no-argument callback that toggles its like in the profile view model, keyed
 * by post hash.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.FeedPostUi

internal class ProfileLikeAction(
    private val profileViewModel: ProfileViewModel,
    private val post: FeedPostUi,
) : () -> Unit {
    override fun invoke() {
        profileViewModel.toggleLike(post.postHash)
    }
}
