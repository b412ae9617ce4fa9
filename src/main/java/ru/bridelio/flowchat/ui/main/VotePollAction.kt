/*
 * Callback that sends the whole list of chosen option ids, with the bound post's hash, to
 * votePoll.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.FeedPostUi

internal class VotePollAction(private val feedViewModel: FeedViewModel, private val post: FeedPostUi) :
    (List<Int>) -> Unit {
    override fun invoke(optionId: List<Int>) {
        feedViewModel.votePoll(post.postHash, optionId)
    }
}
