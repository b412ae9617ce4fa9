/*
 * Callback that stores its captured post in the shared movePost state, where any Compose reader
 * observes it.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.MutableState
import ru.bridelio.flowchat.data.FeedPostUi

internal class MovePostAction(
    private val post: FeedPostUi,
    private val movePost: MutableState<FeedPostUi?>
) : () -> Unit {
    override fun invoke() {
        movePost.value = post
    }
}
