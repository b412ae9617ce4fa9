/*
 * On click, launches a coroutine in the given scope that toggles the post's music save in the
 * repository, then writes the returned flag into the matching post through updatePost.
 */
package ru.bridelio.flowchat.ui.main

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.bridelio.flowchat.data.FeedPostUi
import ru.bridelio.flowchat.data.FeedRepository

private class MusicSaveClick(
    private val scope: CoroutineScope,
    private val repository: FeedRepository,
    private val post: FeedPostUi,
    private val posts: MutableState<List<FeedPostUi>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // A failed toggle changes nothing, and a post with null music keeps null music.
            runCatching { repository.toggleMusicSave(post.postHash) }.onSuccess { saved ->
                updatePost(posts, post.postHash) { feedPost ->
                    feedPost.copy(music = feedPost.music?.copy(isSaved = saved))
                }
            }
        }
    }
}
