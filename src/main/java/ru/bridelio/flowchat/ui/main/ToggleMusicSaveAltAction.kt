/*
 * Same as ToggleMusicSaveAction: each call makes one toggleMusicSave request for the bound post's
 * hash.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.FeedPostUi

internal class ToggleMusicSaveAltAction(private val feedViewModel: FeedViewModel, private val post: FeedPostUi) :
    () -> Unit {
    override fun invoke() {
        feedViewModel.toggleMusicSave(post.postHash)
    }
}
