/*
 * Callback that forwards a music-save toggle for the bound post's hash to the feed view model.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.FeedPostUi

internal class ToggleMusicSaveAction(private val feedViewModel: FeedViewModel, private val post: FeedPostUi) :
    () -> Unit {
    override fun invoke() {
        feedViewModel.toggleMusicSave(post.postHash)
    }
}
