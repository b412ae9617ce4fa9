/*
 * Same as VotePollAction: the selected option id list goes unchanged, with the post hash, to
 * votePoll.
 */
package ru.bridelio.flowchat.ui.main

import ru.bridelio.flowchat.data.FeedPostUi

internal class VotePollAltAction(private val feedViewModel: FeedViewModel, private val post: FeedPostUi) :
    (List<Int>) -> Unit {
    override fun invoke(optionId: List<Int>) {
        feedViewModel.votePoll(post.postHash, optionId)
    }
}
