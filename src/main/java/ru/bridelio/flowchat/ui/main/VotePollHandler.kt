/*
 * Poll vote callback: each call launches a coroutine in scope and returns without waiting for the
 * vote.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.bridelio.flowchat.data.FeedPostUi
import ru.bridelio.flowchat.data.FeedRepository

internal class VotePollHandler(
    private val scope: CoroutineScope,
    private val repository: FeedRepository,
    private val post: FeedPostUi,
    private val posts: MutableState<List<FeedPostUi>>
) : (List<Int>) -> Unit {
    override fun invoke(optionId: List<Int>) {
        scope.launch {
            // with supplies the job as receiver, and launch supplies the CoroutineScope that its
            // extension invoke needs.
            with(VotePollJob(repository, post, optionId, posts)) {
                invoke()
            }
        }
    }
}
