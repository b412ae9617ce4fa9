package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.FeedPostUi

internal class ToggleLikeAction(private val feedViewModel: FeedViewModel, private val post: FeedPostUi) : () -> Unit {
    /**
     * Keyed by the captured post's hash; calling twice sends two toggles.
     */
    override fun invoke() {
        feedViewModel.toggleLike(post.postHash)
    }
}
