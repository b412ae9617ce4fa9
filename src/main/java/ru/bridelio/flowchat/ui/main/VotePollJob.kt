/*
 * Sends the chosen option ids for one post's poll and, on success, replaces that post's poll in
 * the shared list with the returned one.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.bridelio.flowchat.data.FeedPostUi
import ru.bridelio.flowchat.data.FeedRepository

internal class VotePollJob(
    private val repository: FeedRepository,
    private val post: FeedPostUi,
    private val optionId: List<Int>,
    private val posts: MutableState<List<FeedPostUi>>
) {
    suspend fun CoroutineScope.invoke() {
        // A caught failure leaves the list untouched.
        val result = runCatching { repository.votePoll(post.postHash, optionId) }
        result.onSuccess { updated ->
            updatePost(posts, post.postHash, PollUpdateCopy(updated))
        }
    }
}
