package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.FeedPostUi

internal class ProfileUpdatePostAction(
    private val profileViewModel: ProfileViewModel,
    private val post: FeedPostUi,
) : (Int) -> Unit {
    override fun invoke(count: Int) {
        // Copies the post with only commentsCount replaced by count; all other fields stay unchanged.
        profileViewModel.updatePost(post.postHash) { it.copy(commentsCount = count) }
    }
}
