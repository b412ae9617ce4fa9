/*
 * Same as ShowMenuForPostAction: writes the bound post into menuPost, so readers of that state see
 * this post.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.MutableState

import ru.bridelio.flowchat.data.FeedPostUi

internal class ShowMenuForPostAltAction(private val post: FeedPostUi, private val menuPost: MutableState<FeedPostUi?>) :
    () -> Unit {
    override fun invoke() {
        menuPost.value = post
    }
}
