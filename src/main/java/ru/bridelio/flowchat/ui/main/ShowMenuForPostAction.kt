/*
 * Marks the bound post as the one whose menu is open by writing it into the shared menuPost state.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.MutableState

import ru.bridelio.flowchat.data.FeedPostUi

internal class ShowMenuForPostAction(private val post: FeedPostUi, private val menuPost: MutableState<FeedPostUi?>) :
    () -> Unit {
    override fun invoke() {
        menuPost.value = post
    }
}
