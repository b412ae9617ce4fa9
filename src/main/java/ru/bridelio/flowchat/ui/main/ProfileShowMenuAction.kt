/*
 * A callback that marks one post as the menu's target by writing it into the shared menuPost
 * state.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.MutableState
import ru.bridelio.flowchat.data.FeedPostUi

private class ProfileShowMenuAction(
    private val post: FeedPostUi,
    private val menuPost: MutableState<FeedPostUi?>,
) : () -> Unit {
    override fun invoke() {
        menuPost.value = post
    }
}
